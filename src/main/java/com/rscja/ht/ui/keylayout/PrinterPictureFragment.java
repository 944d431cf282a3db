/*
 * Lets the user pick an image file, previews it, and sends the previewed bitmap to the printer on
 * a background task. onActivityCreated finds the views in the host PrinterActivity and registers a
 * receiver for the file-selected broadcast. The browse button opens the file manager, whose
 * broadcast carries a "filepath" extra that loadBitmap decodes into the preview and the path
 * label. The print button takes the bitmap out of the ImageView and runs PrintImageTask, which
 * reads grayLevelIndex and speedIndex from the activity to pick the number passed with the bitmap
 * to printBitmap. The receiver is unregistered in onDestroyView, so its registration follows the
 * view's lifetime.
 */
package com.rscja.ht.ui.keylayout;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.ui.PrinterActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PrinterPictureFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onActivityCreated; it holds the shared print settings and
     * printBitmap, and is null until onActivityCreated runs.
     */
    PrinterActivity printerActivity;

    Button browseButton, pictureButton;
    TextView pathView;
    ImageView imageView;
    /**
     * Registered on the activity in onActivityCreated and unregistered in onDestroyView; the two
     * calls must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    FilePathReceiver fileReceiver;

    /**
     * 加载位图
     *
     * @param imgPath 位图路径
     * @return 位图
     */
    private Bitmap loadBitmap(String imgPath) {
        // A missing path returns null without opening a stream; the receiver treats null as "keep
        // the current preview".
        if (!new File(imgPath).exists())
            return null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(imgPath);
            // decodeStream returns null when the data is not a decodable image, so a non-image
            // file also yields null; the finally block then closes the stream on every path.
            return BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        printerActivity = (PrinterActivity) getActivity();
        // Views are looked up through the activity rather than getView(), so these ids must
        // already be in the activity's view hierarchy when this runs.
        browseButton = (Button) printerActivity.findViewById(R.id.btnBrowsePrint);
        pictureButton = (Button) printerActivity.findViewById(R.id.btnPicPrint);
        pathView = (TextView) printerActivity.findViewById(R.id.tvPath);
        imageView = (ImageView) printerActivity.findViewById(R.id.ivPrintImg);
        // Default preview, so the print button has a bitmap to send before any file has been
        // chosen.
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.printimg));
        pictureButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);

        fileReceiver = new FilePathReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FileManagerActivity.ACTION_FILE_SELECTED);
        printerActivity.registerReceiver(fileReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_pictrue, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so the receiver cannot fire into views that are being torn
        // down.
        printerActivity.unregisterReceiver(fileReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBrowsePrint:
                // Opens the file browser; the chosen path comes back later as a broadcast to
                // FilePathReceiver, not as an activity result.
                UIHelper.startFileManager(printerActivity);
                break;

            case R.id.btnPicPrint:
                // The cast requires the drawable to be a BitmapDrawable; setImageBitmap in the
                // receiver produces one, and any other drawable type would throw
                // ClassCastException here.
                final Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bitmap != null) {
                    // A new task is created on each click, because an AsyncTask instance can only
                    // be executed once.
                    new PrintImageTask(bitmap).execute();
                }
                break;
        }
    }

    private class FilePathReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(FileManagerActivity.ACTION_FILE_SELECTED)) {
                // The extra key "filepath" must match what the file manager puts in its broadcast;
                // a null or empty path is ignored.
                String imgPath = intent.getStringExtra("filepath");
                if (imgPath != null && !imgPath.isEmpty()) {
                    Bitmap bitmap = loadBitmap(imgPath);
                    // When decoding fails, the preview and the path label are both left unchanged,
                    // so they always describe the same image.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        pathView.setText(imgPath);
                    }
                }
            }
        }
    }

    /**
     * Prints off the UI thread: a spinner is shown in onPreExecute, printImage runs in the
     * background, and onPostExecute cancels the spinner.
     */
    public class PrintImageTask extends AsyncTask<String, Integer, Boolean> {
        Bitmap bitmap;
        ProgressDialog progressDialog;

        public PrintImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(printerActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.printing));
            // Touching outside the dialog cannot close it, so it stays up until the task finishes.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // execute() is called with no arguments, so strings is empty; printImage does not read
            // it.
            return printImage(strings);
        }

        private Boolean printImage(String[] strings) {
            // grayLevelIndex is the settings spinner's 0-based position, so this is the 1-based
            // gray level. Levels 1 and 2 ignore speed; for levels 3–8 the speedIndex (0, 1 or 2)
            // picks the value, e.g. grayLevelIndex 4 gives level 5, and speedIndex 1 then gives
            // 1100. Any level outside 1–8, or a speedIndex outside 0–2 at levels 3–8, leaves piexs
            // at 0.
            int nleval = printerActivity.grayLevelIndex + 1;
            int piexs = 0;
            switch (nleval) {
                case 1:
                    piexs = 600;
                    break;
                case 2:
                    piexs = 800;
                    break;
                case 3:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 1100;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 900;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 800;
                    }

                    break;
                case 4:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 1400;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 900;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 700;
                    }

                    break;
                case 5:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 1700;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 1100;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 700;
                    }

                    break;
                case 6:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 1900;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 1200;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 800;
                    }

                    break;
                case 7:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 2100;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 1400;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 900;
                    }

                    break;
                case 8:
                    if (printerActivity.speedIndex == 0) {
                        piexs = 2300;
                    } else if (printerActivity.speedIndex == 1) {
                        piexs = 1600;
                    } else if (printerActivity.speedIndex == 2) {
                        piexs = 900;
                    }

                    break;
            }

            // Runs on the background thread; the task reports true whatever printBitmap does.
            printerActivity.printBitmap(bitmap, piexs);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The result flag is only passed on; the dialog is closed in every case.
            dismissDialog(aBoolean);
        }

        protected void dismissDialog(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.cancel();
        }
    }
}
