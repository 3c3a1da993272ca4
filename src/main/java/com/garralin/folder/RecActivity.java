/*
 * Records microphone audio into a cache file and, when the user taps done, moves it to the path
 * that the launching intent carries as its action string. onCreate derives both paths, wires the
 * done and cancel buttons, and then asks for the record permission. The granted callback
 * configures and starts the MediaRecorder, then starts a timer that shows the elapsed time once
 * per second. Recording goes to the temp path first, so a cancelled take never reaches the target
 * path. Every outcome ends the activity with a result code: done, cancel, denied permission or
 * failed setup.
 */
package com.garralin.folder;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class RecActivity extends AppCompatActivity {

    /**
     * Created by the permission callback and released and nulled by stopRecording, so null means
     * no recording is active.
     */
    private MediaRecorder recorder = null;
    private TextView timeView = null;
    private long startTime = 0;
    private Handler timerHandler = null;

    private String targetPath = null;
    private String tempPath = null;

    private MediaUtils formatter = new MediaUtils();


    /**
     * Stops the recorder and renames the temp file onto the target path. It does nothing if
     * recording never started or already stopped, because recorder is then null. The rename result
     * is not checked, so a failed move leaves the temp file in place.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder.release();

            File targetFile = new File(this.targetPath);
            File tempFile = new File(this.tempPath);
            tempFile.renameTo(targetFile);
            recorder = null;
        }
    }

    /**
     * Receives the outcome of the RECORD_AUDIO request made at the end of onCreate. A denied
     * permission and a failed setup both show the same toast and return RESULT_CANCELED.
     */
    com.garralin.folder.Utils.PermissionRequest.PermissionCallback recordCallback = new com.garralin.folder.Utils.PermissionRequest.PermissionCallback () {
        @Override
        public void onGranted () {
            try {
                startTime = System.currentTimeMillis();
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // Output is AAC in an MPEG-4 container at 48000 Hz and 96000 bits per second.
                // MediaRecorder requires the output format before the encoder and the output file
                // before prepare.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(48000);
                recorder.setAudioEncodingBitRate(96000);
                recorder.setOutputFile(tempPath);
                recorder.prepare();
                recorder.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // recorder is still null if the constructor itself threw. Otherwise the partly set
                // up recorder is released so that it frees the microphone.
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;

                Toast.makeText(getBaseContext(), R.string.rec_audio_error, Toast.LENGTH_LONG).show();
                RecActivity.this.setResult(RESULT_CANCELED);
                RecActivity.this.finish();
            }

            // The timer re-posts itself every 1000 ms and stops once timeView is null, which
            // onDestroy sets. It is created even when setup failed and finish() was already called.
            timerHandler = new Handler() {
                @Override
                public void handleMessage (Message msg) {
                    if (timeView != null) {
                        // Integer division truncates: 65400 ms since startTime gives 65 seconds.
                        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
                        String timeValue = formatter.formatDuration(null, elapsedSeconds);
                        timeView.setText(timeValue);

                        timerHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            };
            // The first tick is delivered at once. handleMessage ignores the message contents and
            // checks only timeView.
            timerHandler.sendEmptyMessage(1000);
        }

        @Override
        public void onDenied (ArrayList<String> deniedPermissions) {
            Toast.makeText(getBaseContext(), R.string.rec_audio_error, Toast.LENGTH_LONG).show();
            RecActivity.this.setResult(RESULT_CANCELED);
            RecActivity.this.finish();
        }
    };


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec);

        Intent intent = getIntent ();
        // The destination file path arrives as the intent's action string.
        this.targetPath = intent.getAction();
        File targetFile = new File(this.targetPath);

        // The external cache dir is formatted with %s, giving <cache dir>/Temp. mkdirs creates it
        // and any missing parents on first use.
        this.tempPath = String.format("%s/Temp", getExternalCacheDir());
        File tempDir = new File(this.tempPath);
        if (! tempDir.exists()) {
            tempDir.mkdirs();
        }

        // The temp file reuses the target's file name: a target of /x/Notes/memo.m4a records into
        // <cache dir>/Temp/memo.m4a.
        this.tempPath += "/" + targetFile.getName();

        TextView tvFileName = (TextView)findViewById(R.id.tvName);
        if (tvFileName != null) {
            tvFileName.setText(targetFile.getName());
        }

        TextView tvDone = (TextView)findViewById(R.id.tvDone);
        if (tvDone != null) {
            tvDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // stopRecording moves the temp file onto targetPath before RESULT_OK is
                    // reported.
                    stopRecording();

                    RecActivity.this.setResult(RESULT_OK);
                    RecActivity.this.finish();
                }
            });
        }

        TextView tvCancel = (TextView)findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The temp file is "moved" onto itself, so stopRecording leaves it here to be deleted.
                    RecActivity.this.targetPath = RecActivity.this.tempPath;
                    stopRecording();
                    File tempFile = new File(RecActivity.this.tempPath);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    RecActivity.this.setResult(RESULT_CANCELED);
                    RecActivity.this.finish();
                }
            });
        }

        // Set here and cleared in onDestroy. The timer reads it on every tick to decide whether to
        // keep going.
        timeView = (TextView)findViewById(R.id.tvRecTime);

        // Requested last, once tempPath and timeView are set, because the granted callback uses
        // both.
        new com.garralin.folder.Utils.PermissionRequest()
                .setTitleAndMessage(this.getString (R.string.record_permission_explain), this.getString(R.string.record_permission_request))
                .setPermissions(Manifest.permission.RECORD_AUDIO)
                .setCallback(recordCallback)
                .request(this);
    }

    @Override
    protected void onDestroy () {
        // Ends the timer, whose re-posting would otherwise keep the finished activity alive.
        timeView = null;
        super.onDestroy();
    }
}
