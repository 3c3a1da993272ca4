/*
 * Edits one sync schedule held in syncInfo: its time, weekdays, charging-only flag and Wi-Fi-only
 * flag. A new schedule is seeded from the launching intent's email and path; an existing one
 * arrives whole as sync_info. The week and time dialogs change syncInfo only on OK and then
 * repaint the screen, while the switches write through at once. OK or Delete returns the launching
 * intent with syncInfo and the is_new and is_delete flags under RESULT_OK; Cancel and back go
 * through onBackPressed.
 */
package com.garralin.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garralin.folder.database.SyncSchedule;

import java.util.Locale;

public class SyncTimeActivity extends AppCompatActivity {
    /**
     * Read from the is_new extra, true when missing. It chooses the OK label, hides Delete and is
     * sent back in the result.
     */
    private boolean isNew;
    /**
     * Changed directly by the dialogs and switches, so the returned schedule carries every
     * confirmed edit.
     */
    private SyncSchedule syncInfo = null;

    /**
     * Each holds the dialog currently shown and is cleared by that dialog's dismiss listener.
     */
    private TimeDialog timeDialog = null;
    private WeekDialog weekDialog = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    public class WeekDialog extends Dialog {
        /**
         * Working copy of the weekday bitmask, one bit per day from Sunday as 1 to Saturday as 64.
         * It reaches syncInfo only when OK is pressed, so Cancel discards the toggles.
         */
        int selectedDays;
        CheckBox.OnCheckedChangeListener dayCheckListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int day = 0;
                switch (buttonView.getId()) {
                    case R.id.cbSun:
                        day = 1;
                        break;
                    case R.id.cbMon:
                        day = 2;
                        break;
                    case R.id.cbTue:
                        day = 4;
                        break;
                    case R.id.cbWed:
                        day = 8;
                        break;
                    case R.id.cbThu:
                        day = 16;
                        break;
                    case R.id.cbFri:
                        day = 32;
                        break;
                    case R.id.cbSat:
                        day = 64;
                        break;
                }
                // Sets or clears only the toggled day's bit. For example, with Monday (2) and
                // Wednesday (8) set the value is 10, and unchecking Monday leaves 10 & ~2 = 8.
                if (isChecked) selectedDays |= day;
                else selectedDays &= ~day;
            }
        };

        WeekDialog(Context context) {
            super(context);
        }

        private void applyDaysToBoxes() {
            // The code reads index 0 as Sunday and index 6 as Saturday.
            boolean[] days = SyncSchedule.decodeWeekdays(selectedDays);
            setBoxChecked(days[0], R.id.cbSun);
            setBoxChecked(days[1], R.id.cbMon);
            setBoxChecked(days[2], R.id.cbTue);
            setBoxChecked(days[3], R.id.cbWed);
            setBoxChecked(days[4], R.id.cbThu);
            setBoxChecked(days[5], R.id.cbFri);
            setBoxChecked(days[6], R.id.cbSat);
        }

        private void setBoxChecked(boolean checked, int id) {
            CheckBox cb = (CheckBox) findViewById(id);
            cb.setChecked(checked);
            // The listener is attached after the state is set, so filling in the boxes does not go
            // through it.
            cb.setOnCheckedChangeListener(dayCheckListener);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_week);

            // Taken from the saved mask each time a dialog is created, so a reopened dialog shows
            // the last confirmed days.
            selectedDays = syncInfo.weekdays;
            applyDaysToBoxes();

            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Drops the activity's reference however the dialog closed.
                    weekDialog = null;
                }
            });

            TextView okView = (TextView) findViewById(R.id.tvOk);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the mask into syncInfo and repaints the week row.
                    syncInfo.weekdays = selectedDays;
                    updateWeekDisplay();
                    dismiss();
                }
            });
            TextView cancelView = (TextView) findViewById(R.id.tvCancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public class TimeDialog extends Dialog {
        private TimePicker timePicker = null;

        TimeDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_time);

            Window window = getWindow();
            if (window != null) {
                DisplayMetrics metrics = SyncTimeActivity.this.getApplicationContext().getResources().getDisplayMetrics();

                window.setGravity(Gravity.CENTER);

                // The attributes are edited and then written back with setAttributes, which
                // applies the full-screen width and the dimmed background.
                WindowManager.LayoutParams lpWindow = window.getAttributes();
                lpWindow.width = metrics.widthPixels;       // 폭을 전체 화면과 동일하게
                lpWindow.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;       // 회색 필터 설정 추가
                window.setAttributes(lpWindow);
            }

            timePicker = (TimePicker) findViewById(R.id.timePicker);
            // setHour and setMinute exist from API 23 (M); older devices use the deprecated
            // setters, which take the same 0 to 23 hour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                timePicker.setCurrentHour(syncInfo.hour);
                timePicker.setCurrentMinute(syncInfo.minute);
            } else {
                timePicker.setHour(syncInfo.hour);
                timePicker.setMinute(syncInfo.minute);
            }

            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    timeDialog = null;
                }
            });

            TextView okView = (TextView) findViewById(R.id.tvOk);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same version split applies when reading; the picker's 24-hour values go
                    // into syncInfo, and Cancel stores nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        syncInfo.hour = timePicker.getCurrentHour();
                        syncInfo.minute = timePicker.getCurrentMinute();
                    } else {
                        syncInfo.hour = timePicker.getHour();
                        syncInfo.minute = timePicker.getMinute();
                    }
                    updateTimeDisplay();
                    dismiss();
                }
            });
            TextView cancelView = (TextView) findViewById(R.id.tvCancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * colorAccent marks a selected day and colorTextHighLight an unselected one.
     */
    private void setDayHighlight(boolean selected, int id) {
        TextView tv = (TextView) findViewById(id);
        int color;
        if (selected)
            color = ContextCompat.getColor(this, R.color.colorAccent);
        else
            color = ContextCompat.getColor(this, R.color.colorTextHighLight);
        tv.setTextColor(color);
    }

    /**
     * Chooses the text and a fixed color for the Wi-Fi-only and mobile cases; a missing view
     * leaves the screen as it is.
     */
    private void updateWifiInfo(boolean wifiOnly) {
        TextView tv = (TextView) findViewById(R.id.tvWifiInfo);

        if (tv != null) {
            if (wifiOnly) {
                tv.setTextColor(0xFF757575);
                tv.setText(R.string.wifi_info);
            } else {
                tv.setTextColor(0xFFAC6226);
                tv.setText(R.string.mobile_info);
            }
        }
    }

    /**
     * Converts syncInfo's 24-hour hour to a 12-hour label: hour 0 shows 12 with am, 12 shows 12
     * with pm, 15 shows 03 with pm and 9 shows 09 with am. Minutes are padded, so 7 shows as :07.
     */
    private void updateTimeDisplay() {
        TextView tv = (TextView) findViewById(R.id.tvAm);
        String strTime;

        // 12시 / 00시를 제대로 구분해 주었음
        if (syncInfo.hour >= 12) {
            tv.setText(getString(R.string.pm));
            if (syncInfo.hour > 12) strTime = String.format(Locale.ENGLISH, "%02d", syncInfo.hour - 12);
            else strTime = "12";
        } else {
            tv.setText(getString(R.string.am));
            if (syncInfo.hour == 0) strTime = "12";
            else strTime = String.format(Locale.ENGLISH, "%02d", syncInfo.hour);
        }
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        strTime += String.format(Locale.ENGLISH, ":%02d", syncInfo.minute);

        tv = (TextView)findViewById(R.id.tvTime);
        tv.setText(strTime);
    }

    private void updateWeekDisplay() {
        // Repaints the seven day labels from the saved mask; it runs at start and after the week
        // dialog's OK.
        boolean[] days = SyncSchedule.decodeWeekdays(syncInfo.weekdays);

        setDayHighlight(days[0], R.id.tvSun);
        setDayHighlight(days[1], R.id.tvMon);
        setDayHighlight(days[2], R.id.tvTue);
        setDayHighlight(days[3], R.id.tvWed);
        setDayHighlight(days[4], R.id.tvThu);
        setDayHighlight(days[5], R.id.tvFri);
        setDayHighlight(days[6], R.id.tvSat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_time);

        Intent intent = getIntent();
        // When there is no intent, the else branch below closes the activity.
        if (intent != null) {
            isNew = intent.getBooleanExtra("is_new", true);
            if (isNew) {
                // A new schedule starts from SyncSchedule's defaults with only the account email
                // and folder path filled in.
                syncInfo = new SyncSchedule();
                syncInfo.email = intent.getStringExtra("email");
                syncInfo.folderPath = intent.getStringExtra("path");
            } else {
                syncInfo = (SyncSchedule) intent.getSerializableExtra("sync_info");
            }

            // Both displays read syncInfo, so they run only after it has been set.
            updateTimeDisplay();
            updateWeekDisplay();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // 여기서 전달된 action은 타이틀 표시용도 같음
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setTitle(getIntent().getAction());
                toolbar.setNavigationIcon(R.drawable.ic_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            TextView okView = (TextView) findViewById(R.id.tvOk);
            if (isNew)
                okView.setText(R.string.button_done);
            else
                okView.setText(R.string.button_modify);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the launching intent as the result, so its original extras travel
                    // back with the edited schedule.
                    Intent intent = getIntent();
                    intent.putExtra("sync_info", syncInfo);
                    intent.putExtra("is_new", isNew);
                    // The flags let the caller tell a new schedule (is_new true) from an edit
                    // (false) and, from Delete below, a removal (is_delete true).
                    intent.putExtra("is_delete", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            TextView cancelView = (TextView) findViewById(R.id.tvCancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            TextView deleteView = (TextView) findViewById(R.id.tvDelete);
            // A schedule that is not yet saved has nothing to delete, so the button is hidden.
            if (isNew)
                deleteView.setVisibility(View.GONE);
            else {
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getIntent();
                        intent.putExtra("sync_info", syncInfo);
                        intent.putExtra("is_new", false);
                        intent.putExtra("is_delete", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            Switch conditionSwitch = (Switch) findViewById(R.id.stBatteryCharging);
            // The switch shows the stored flag before its listener is attached, so setting it does
            // not write back.
            conditionSwitch.setChecked(syncInfo.chargingOnly);
            conditionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    syncInfo.chargingOnly = isChecked;
                }
            });
            // The info text follows the stWifi switch's state.
            conditionSwitch = (Switch) findViewById(R.id.stWifi);
            conditionSwitch.setChecked(syncInfo.wifiOnly);
            // Painted once from the stored flag; the listener below then keeps the text in step.
            updateWifiInfo(syncInfo.wifiOnly);
            conditionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    syncInfo.wifiOnly = isChecked;
                    updateWifiInfo(isChecked);
                }
            });

            View layout = findViewById(R.id.layoutWeek);
            if (layout != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is made on every click, and it reads syncInfo.weekdays in
                        // its onCreate.
                        weekDialog = new WeekDialog(SyncTimeActivity.this);
                        weekDialog.show();
                    }
                });
            }

            layout = findViewById(R.id.layoutTime);
            if (layout != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Likewise, its picker starts at the stored hour and minute.
                        timeDialog = new TimeDialog(SyncTimeActivity.this);
                        timeDialog.show();
                    }
                });
            }
        } else {
            // Without an intent there is no schedule to edit.
            finish();
        }
    }
}
