package com.garralin.folder.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.folder.R;
import com.garralin.folder.database.SyncSchedule;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 자동 싱크 시간 정보를 위한 Adapter. 자동 동기화 스케줄 정보를 리스트로 보여줄 때 사용한다.
 *
 */
public class SyncInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 자동 싱크 아이템의 클릭 이벤트 리스너
     *
     */
    public interface SyncInfoListener {
        void onItemClick(SyncSchedule schedule);
    }

    private ArrayList<SyncSchedule> items = null;                       // 자동 싱크 설정의 리스트 저장
    private SyncInfoListener listener = null;                           // 자동 싱크 아이템의 클릭 이벤트를 처리할 리스너 객체


    /**
     * 클래스 생성자.
     *
     * @param items 자동 싱크 설정의 리스트 객체
     */
    public SyncInfoAdapter(ArrayList<SyncSchedule> items, SyncInfoListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Day 레이블의 텍스트를 선택 여부에 따라 컬러 변경한다.
     *
     * @param selected 선택 여부
     * @param dayText 요일 레이블 객체
     */
    private void setDayColor(boolean selected, TextView dayText) {
        if (selected) {
            dayText.setTextColor(ContextCompat.getColor(dayText.getContext(), R.color.colorAccent));
        } else {
            dayText.setTextColor(ContextCompat.getColor(dayText.getContext(), R.color.colorTextHighLight));
        }
    }

    @Override
    public int getItemCount() {
        // Throws if the list passed to the constructor or setItems is null, though
        // onBindViewHolder tolerates null.
        return this.items.size();
    }

    /**
     * 지정된 위치의 자동 싱크 설정을 홀더에 표시한다.
     *
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SyncInfoViewHolder syncHolder = (SyncInfoViewHolder)holder;
        if (this.items != null && this.items.size() > position) {
            SyncSchedule item = this.items.get(position);
            // 배터리 상태
            if (item.chargingOnly == true) {
                syncHolder.batteryIcon.setImageResource(R.drawable.sync_time_battery);
            } else {
                syncHolder.batteryIcon.setImageResource(R.drawable.sync_time_battery_disable);
            }
            // 데이터 사용 상태
            if (item.wifiOnly == true) {
                syncHolder.networkIcon.setImageResource(R.drawable.sync_time_data_disable);
            } else {
                syncHolder.networkIcon.setImageResource(R.drawable.sync_time_data);
            }
            // 시간 정보
            if (item.hour >= 12) {
                syncHolder.amPmText.setText(R.string.pm);
            } else {
                syncHolder.amPmText.setText(R.string.am);
            }
            // 시간 텍스트
            String timeText = "";
            // Converts 24-hour to 12-hour time: 0 gives "12" AM, 12 gives "12" PM, 13 gives "01"
            // PM, 9 gives "09" AM.
            if (item.hour >= 12) {   // pm
                syncHolder.amPmText.setText(R.string.pm);
                if (item.hour > 12) {
                    // Locale.ENGLISH keeps ASCII digits whatever the device locale.
                    timeText = String.format(Locale.ENGLISH, "%02d", item.hour - 12);
                } else {
                    timeText = "12";
                }
            } else {  // am
                syncHolder.amPmText.setText(R.string.am);
                if (item.hour == 0) {
                    timeText = "12";
                } else {
                    timeText = String.format(Locale.ENGLISH, "%02d", item.hour);
                }
            }
            // Minutes are always two digits, for example 7 gives ":07", so 13:07 shows "01:07".
            timeText += String.format(Locale.ENGLISH, ":%02d", item.minute);
            syncHolder.timeText.setText(timeText);
            // 요일
            boolean[] days = SyncSchedule.decodeWeekdays(item.weekdays);
            setDayColor(days[0], syncHolder.sunText);
            setDayColor(days[1], syncHolder.monText);
            setDayColor(days[2], syncHolder.tueText);
            setDayColor(days[3], syncHolder.wedText);
            setDayColor(days[4], syncHolder.thuText);
            setDayColor(days[5], syncHolder.friText);
            setDayColor(days[6], syncHolder.satText);
        }
    }

    /**
     * 자동 싱크 목록을 변경하고 리스트를 갱신한다.
     *
     * @param items 변경할 자동 싱크 목록의 리스트 객체
     */
    public void setItems(ArrayList<SyncSchedule> items) {
        this.items = items;
        // Replaces the whole list and redraws every row, with no per-item animations.
        this.notifyDataSetChanged();
    }

    // Invoked when the RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent an item.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_info, parent, false);
        if (itemView != null) {
            return new SyncInfoViewHolder(itemView);
        } else {
            return null;
        }
    }

    /**
     * 리스트를 구성할 자동 싱크 아이템 뷰를 보관하는 ViewHolder 클래스이다.
     *
     */
    private class SyncInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView batteryIcon;          // 동기화에 사용될 폰의 배터리 상태 체크 사용 여부 아이콘
        /**
         * wifiIcon is looked up but never set by onBindViewHolder, so it keeps its layout image.
         */
        ImageView wifiIcon;             // 동기화에 사용될 폰의 WiFi 사용 여부 아이콘
        ImageView networkIcon;          // 동기화에 사용될 폰의 데이터 사용 여부 아이콘
        TextView amPmText;              // 오전/오후 레이블
        TextView timeText;              // 동기화 시간 레이블
        TextView sunText;               // 일요일 체크 레이블
        TextView monText;               // 월요일 체크 레이블
        TextView tueText;               // 화요일 체크 레이블
        TextView wedText;               // 수요일 체크 레이블
        TextView thuText;               // 목요일 체크 레이블
        TextView friText;               // 금요일 체크 레이블
        TextView satText;               // 토요일 체크 레이블

        /**
         * 리스트 항목의 ViewHolder를 생성하고, 클릭 리스너로 자신을 지정한다.
         *
         * @param view 항목을 구성할 View 객체
         */
        SyncInfoViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            this.batteryIcon = (ImageView)view.findViewById(R.id.ivBattery);
            this.wifiIcon = (ImageView)view.findViewById(R.id.ivWifi);
            this.networkIcon = (ImageView)view.findViewById(R.id.ivNetwork);
            this.amPmText = (TextView)view.findViewById(R.id.tvAm);
            this.timeText = (TextView)view.findViewById(R.id.tvTime);
            this.sunText = (TextView)view.findViewById(R.id.tvSun);
            this.monText = (TextView)view.findViewById(R.id.tvMon);
            this.tueText = (TextView)view.findViewById(R.id.tvTue);
            this.wedText = (TextView)view.findViewById(R.id.tvWed);
            this.thuText = (TextView)view.findViewById(R.id.tvThu);
            this.friText = (TextView)view.findViewById(R.id.tvFri);
            this.satText = (TextView)view.findViewById(R.id.tvSat);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int pos = getAdapterPosition();
                // The bounds check also rejects NO_POSITION (-1) from a pending layout.
                if (items != null && pos >= 0 && pos < items.size()) {
                    SyncSchedule item = items.get(pos);
                    listener.onItemClick(item);
                }
            }
        }
    }
}
