/*
 * Shows the entries of a zip archive and collects the options for unpacking it, then hands the job
 * to ProgressDialogActivity. onCreate takes the file list from the launching intent and lists the
 * first archive through ZipEntryAdapter. It also builds CharsetAdapter, which lists encodings
 * ordered by the device language. Picking an encoding goes through charsetListener, which rereads
 * the entry names with that encoding so they display correctly. The destination starts as the
 * archive's parent folder and can be replaced by a folder picker's result. The done button
 * forwards files, destination, charset and the folder switch.
 */
package com.garralin.folder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class UnzipActivity extends AppCompatActivity {

    private final int initialMode = 0;

    /**
     * Stays null until onCreate builds it. charsetListener checks for null so a charset callback
     * that arrives before then does nothing.
     */
    private UnzipActivity.ZipEntryAdapter zipAdapter = null;

    /**
     * The archives passed in by the caller. Only the first is listed, but the whole list is
     * forwarded when done is pressed.
     */
    private ArrayList<File> files = null;

    /**
     * Destination folder. It starts as the first archive's parent directory and is replaced when
     * the folder picker returns a result.
     */
    private String folderPath = null;

    /**
     * Java charset name used to decode entry names. It starts as the first row of the charset list
     * and is null if an id has no mapping in toJavaCharsetName.
     */
    private String charset = null;

    /**
     * Changes only when the stCreateFolder switch is toggled. Its starting value is not read from
     * the switch's state.
     */
    private boolean makeFolder = true;

    // reloads the entry list whenever another charset is picked
    private CharsetListener charsetListener = new CharsetListener() {
        @Override
        public void onCharsetSelected(String charsetName) {
            charset = charsetName;
            // A null charset would come from an unmapped id, so the current listing is kept rather
            // than reloading with no encoding.
            if (zipAdapter != null && charset != null) {
                zipAdapter.loadEntries(charset);
            }
        }
    };

    /**
     * Callback through which CharsetAdapter reports the Java charset name of the row the user
     * clicked.
     */
    public interface CharsetListener {
        void onCharsetSelected(String charsetName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the folder picker started from tvFolderSelect. A cancelled pick or
        // missing data leaves folderPath unchanged.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    folderPath = data.getStringExtra("selected_folder");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unzip);

        // The caller must put an ArrayList of File under "files". With an empty list the activity
        // shows an error toast and closes, and the return keeps the views below from being wired
        // to a missing archive.
        files = (ArrayList<File>)getIntent().getSerializableExtra("files");
        File src;
        if (files.size() > 0) {
            src = files.get(0);
            folderPath = src.getParent();
        } else {
            Toast.makeText(this, R.string.error_unzip, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        RecyclerView charsetList = findViewById(R.id.rvCharset);
        charsetList.setHasFixedSize(true);
        LinearLayoutManager charsetLayout = new LinearLayoutManager(this);
        charsetLayout.setAutoMeasureEnabled(true);
        charsetList.setLayoutManager(charsetLayout);
        UnzipActivity.CharsetAdapter charsetListAdapter =
            new UnzipActivity.CharsetAdapter(charsetListener);
        charsetList.setAdapter(charsetListAdapter);

        RecyclerView zipList = findViewById(R.id.rvFileList);
        zipList.setHasFixedSize(true);
        LinearLayoutManager zipLayout = new LinearLayoutManager(this);
        zipLayout.setAutoMeasureEnabled(true);
        zipList.setLayoutManager(zipLayout);
        // The initial charset is taken from row 0, the row CharsetAdapter shows as checked at
        // start. The first listing and the checked radio button therefore agree.
        charset = charsetListAdapter.getSelectedCharset();
        // The adapter constructor reads the archive at once, so entries are listed before the
        // first layout pass.
        zipAdapter = new UnzipActivity.ZipEntryAdapter(src, charset);
        zipList.setAdapter(zipAdapter);

        Switch makeFolderView = findViewById(R.id.stCreateFolder);
        makeFolderView.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    makeFolder = isChecked;
                }
            }
        );

        TextView folderView = findViewById(R.id.tvFolderSelect);
        folderView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens at the current destination. Its answer comes back through
                    // onActivityResult under request code 0.
                    Intent intent = new Intent(UnzipActivity.this, FileExplorerActivity.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("folder", folderPath);
                    startActivityForResult(intent, 0);
                }
            }
        );

        TextView cancelView = findViewById(R.id.tvCancel);
        cancelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only cancel sets a result code. The done path finishes without calling
                    // setResult.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        );

        TextView doneView = findViewById(R.id.tvDone);
        doneView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finish only schedules this activity to close, so the intent below can still
                    // be built and started from its context. The extras carry the current
                    // destination, charset (possibly null) and folder flag.
                    finish();
                    Intent intent = new Intent(UnzipActivity.this, ProgressDialogActivity.class);
                    intent.putExtra("files", files);
                    intent.putExtra("path", folderPath);
                    intent.putExtra("charset", charset);
                    intent.putExtra("make_folder", makeFolder);
                    intent.putExtra("request_type", 5);
                    startActivity(intent);
                }
            }
        );
    }

    /**
     * Holds the name and directory flag of one archive entry. Binding rows therefore never has to
     * reopen the archive.
     */
    class ZipEntryItem {
        public boolean isDirectory = false;

        public String name = null;

        ZipEntryItem(boolean isDirectory, String name) {
            this.isDirectory = isDirectory;
            this.name = name;
        }
    }

    /**
     * Lists the entries of one archive. Its rows are rebuilt from scratch by loadEntries each time
     * the charset changes.
     */
    public class ZipEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<UnzipActivity.ZipEntryItem> entries = null;

        private File zipFile = null;

        private int selectedPosition = 0;

        private class ZipEntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView icon;
            TextView nameView;

            ZipEntryHolder(View item) {
                super(item);
                item.setOnClickListener(this);

                icon = (ImageView)item.findViewById(R.id.ivImage);
                nameView = (TextView)item.findViewById(R.id.tvName);
            }

            @Override
            public void onClick(View view) {
                selectedPosition = getAdapterPosition();
                ZipEntryAdapter.this.notifyItemChanged(selectedPosition);
            }
        }

        ZipEntryAdapter(File src, String charset) {
            entries = new ArrayList<>();
            zipFile = src;
            loadEntries(charset);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UnzipActivity.ZipEntryAdapter.ZipEntryHolder convertedHolder =
                (UnzipActivity.ZipEntryAdapter.ZipEntryHolder)holder;

            // Ignores positions beyond the current list, which can happen while a reload is
            // replacing the entries.
            if (entries == null || entries.size() <= position) {
                return;
            }

            UnzipActivity.ZipEntryItem entry = entries.get(position);

            if (entry.isDirectory) {
                convertedHolder.icon.setImageResource(R.drawable.type_folder);
            } else {
                convertedHolder.icon.setImageResource(R.drawable.type_file);
            }

            if (entry.name.isEmpty()) {
                convertedHolder.nameView.setText("");
            } else {
                convertedHolder.nameView.setText(entry.name);
            }

            return;
        }

        /**
         * Clears the list and reopens the archive with the given charset, which decides how
         * Commons Compress decodes entry names. For example, a name stored in EUC-KR shows as
         * readable Korean only when "EUC-KR" is passed. If opening fails, the cleared list stays
         * empty and an error toast is shown.
         */
        public void loadEntries(String charset) {
            entries.clear();

            try {
                ZipFile zip = new ZipFile(zipFile, charset);
                Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
                while (zipEntries.hasMoreElements()) {
                    ZipArchiveEntry e = zipEntries.nextElement();
                    String name = e.getName();
                    boolean isDirectory = e.isDirectory();
                    UnzipActivity.ZipEntryItem item =
                        new UnzipActivity.ZipEntryItem(isDirectory, name);
                    entries.add(item);
                }
                // The archive is closed before the refresh because each item already holds its own
                // name and flag.
                zip.close();
                notifyDataSetChanged();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Refreshing here too removes rows left over from the previous charset, so the
                // view matches the now empty list.
                notifyDataSetChanged();
                Toast.makeText(UnzipActivity.this, R.string.error_unzip, Toast.LENGTH_SHORT)
                    .show();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UnzipActivity.ZipEntryAdapter.ZipEntryHolder holder = null;
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_unzip_file, parent, false);
            if (view != null) {
                holder = new UnzipActivity.ZipEntryAdapter.ZipEntryHolder(view);
            }
            return holder;
        }

    }

    /**
     * Radio-button list of encodings. selectedIndex tracks the single checked row, and clicks
     * report the row's Java charset name through the listener.
     */
    public class CharsetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Integer> charsetIds = null;
        private int selectedIndex = 0;
        private UnzipActivity.CharsetListener listener = null;

        CharsetAdapter(CharsetListener changeListener) {
            listener = changeListener;

            // fill id to "charsetIds"
            charsetIds = new ArrayList<Integer>();
            // Android N and later expose a locale list and the first entry is the primary one.
            // Older versions only have the single locale field.
            Locale systemLocale = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                systemLocale = getResources().getConfiguration().getLocales().get(0);
            } else {
                systemLocale = getResources().getConfiguration().locale;
            }
            String systemLanguage = systemLocale.getLanguage();
            // The language code picks which charsets come first, and row 0 becomes the starting
            // charset. For "ja" the list begins EUC-JP, Shift_JIS, so archives open as EUC-JP;
            // English and unmatched languages start with UTF-8.
            if (systemLanguage.contains("ko")) {
                // for Korean
                charsetIds.add(R.string.charset_euc_kr);
            } else if (systemLanguage.contains("ja")) {
                // for Japanese
                charsetIds.add(R.string.charset_euc_jp);
                charsetIds.add(R.string.charset_jis);
            } else if (systemLanguage.contains("zh")) {
                // for Chinese
                charsetIds.add(R.string.charset_gb2312);
                charsetIds.add(R.string.charset_gb18030);
                charsetIds.add(R.string.charset_gbk);
                charsetIds.add(R.string.charset_big5);
                charsetIds.add(R.string.charset_hkscs);
            } else if (systemLanguage.contains("ar")) {
                // for Arabic
                charsetIds.add(R.string.charset_iso6);
            } else {
                // for English and else
                charsetIds.add(R.string.charset_utf8);
                charsetIds.add(R.string.charset_iso1);
                charsetIds.add(R.string.charset_iso2);
            }

            // add more languages to the list

            //전세계 사용
            if (!charsetIds.contains(R.string.charset_utf8)) {
                charsetIds.add(R.string.charset_utf8);
            }
            if (!charsetIds.contains(R.string.charset_iso1)) {
                charsetIds.add(R.string.charset_iso1);
            }

            // 한국
            if (!charsetIds.contains(R.string.charset_euc_kr)) {
                charsetIds.add(R.string.charset_euc_kr);
            }

            // 일본
            if (!charsetIds.contains(R.string.charset_euc_jp)) {
                charsetIds.add(R.string.charset_euc_jp);
            }

            // 알바니아, 보즈니아, 체코, 폴란드, 스로베니아, 크로아티아, 헝가리, 루마니아, 슬로바키아, 세르비아
            if (!charsetIds.contains(R.string.charset_iso2)) {
                charsetIds.add(R.string.charset_iso2);
            }
            if (!charsetIds.contains(R.string.charset_euc_kr)) {
                charsetIds.add(R.string.charset_euc_kr);
            }

            // 중국
            if (!charsetIds.contains(R.string.charset_big5)) {
                charsetIds.add(R.string.charset_big5);
            }
            if (!charsetIds.contains(R.string.charset_hkscs)) {
                charsetIds.add(R.string.charset_hkscs);
            }
            if (!charsetIds.contains(R.string.charset_gb18030)) {
                charsetIds.add(R.string.charset_gb18030);
            }
            if (!charsetIds.contains(R.string.charset_gbk)) {
                charsetIds.add(R.string.charset_gbk);
            }
            if (!charsetIds.contains(R.string.charset_gb2312)) {
                charsetIds.add(R.string.charset_gb2312);
            }

            // 나머지
            if (!charsetIds.contains(R.string.charset_iso3)) {
                charsetIds.add(R.string.charset_iso3);
            }
            if (!charsetIds.contains(R.string.charset_iso4)) {
                charsetIds.add(R.string.charset_iso4);
            }
            if (!charsetIds.contains(R.string.charset_iso5)) {
                charsetIds.add(R.string.charset_iso5);
            }
            if (!charsetIds.contains(R.string.charset_iso6)) {
                charsetIds.add(R.string.charset_iso6);
            }
            if (!charsetIds.contains(R.string.charset_iso7)) {
                charsetIds.add(R.string.charset_iso7);
            }
            if (!charsetIds.contains(R.string.charset_iso8)) {
                charsetIds.add(R.string.charset_iso8);
            }
            if (!charsetIds.contains(R.string.charset_iso9)) {
                charsetIds.add(R.string.charset_iso9);
            }
            if (!charsetIds.contains(R.string.charset_jis)) {
                charsetIds.add(R.string.charset_jis);
            }
        }

        /**
         * The click listener is attached to the radio button itself, so only taps on the button
         * change the selection.
         */
        private class CharsetHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            RadioButton radioButton;

            CharsetHolder(View item) {
                super(item);
                radioButton = (RadioButton)item.findViewById(R.id.rbItem);
                radioButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Both the old and the new row are redrawn so only one radio button stays checked.
                // The listener then gets the Java name, which triggers the entry reload.
                int oldIndex = selectedIndex;
                selectedIndex = getAdapterPosition();
                int charsetId = charsetIds.get(selectedIndex);

                CharsetAdapter.this.notifyItemChanged(oldIndex);
                CharsetAdapter.this.notifyItemChanged(selectedIndex);
                listener.onCharsetSelected(toJavaCharsetName(charsetId));
            }
        }

        /**
         * Maps a charset string resource id to the name passed to ZipFile. Any id without a case
         * returns null.
         */
        private String toJavaCharsetName(int id) {
            String name = null;

            switch (id) {
                case R.string.charset_utf8:
                    name = "UTF-8";
                    break;
                case R.string.charset_big5:
                    name = "Big5";
                    break;
                case R.string.charset_gb2312:
                    name = "GB2312";
                    break;
                case R.string.charset_gbk:
                    name = "GBK";
                    break;
                case R.string.charset_iso1:
                    name = "ISO-8859-1";
                    break;
                case R.string.charset_iso2:
                    name = "ISO-8859-2";
                    break;
                case R.string.charset_iso3:
                    name = "ISO-8859-3";
                    break;
                case R.string.charset_iso4:
                    name = "ISO-8859-4";
                    break;
                case R.string.charset_iso5:
                    name = "ISO-8859-5";
                    break;
                case R.string.charset_iso6:
                    name = "ISO-8859-6";
                    break;
                case R.string.charset_iso7:
                    name = "ISO-8859-7";
                    break;
                case R.string.charset_iso8:
                    name = "ISO-8859-8";
                    break;
                case R.string.charset_iso9:
                    name = "ISO-8859-9";
                    break;
                case R.string.charset_gb18030:
                    name = "GB18030";
                    break;
                case R.string.charset_hkscs:
                    name = "Big5-HKSCS";
                    break;
                case R.string.charset_euc_kr:
                    name = "EUC-KR";
                    break;
                case R.string.charset_euc_jp:
                    name = "EUC-JP";
                    break;
                case R.string.charset_jis:
                    name = "Shift_JIS";
                    break;
                default:
                    break;
            }

            return name;
        }

        @Override
        public int getItemCount() {
            return charsetIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UnzipActivity.CharsetAdapter.CharsetHolder convertedHolder =
                (UnzipActivity.CharsetAdapter.CharsetHolder)holder;

            if (charsetIds == null || charsetIds.size() <= position) {
                return;
            }

            int id = charsetIds.get(position);

            // The checked state is set on every bind because holders are recycled. A reused view
            // would otherwise keep the previous row's state.
            if (position == selectedIndex) {
                convertedHolder.radioButton.setChecked(true);
            } else {
                convertedHolder.radioButton.setChecked(false);
            }
            // setText with an int shows the string resource as the label, not the Java charset
            // name.
            convertedHolder.radioButton.setText(id);

            return;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UnzipActivity.CharsetAdapter.CharsetHolder holder = null;
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_unzip_charset, parent, false);
            if (view != null) {
                holder = new UnzipActivity.CharsetAdapter.CharsetHolder(view);
            }
            return holder;
        }

        /**
         * Always reads row 0, not selectedIndex. It gives the current choice only before any
         * click, which is how onCreate uses it.
         */
        String getSelectedCharset() {
            return toJavaCharsetName(charsetIds.get(0));
        }

    }

}
