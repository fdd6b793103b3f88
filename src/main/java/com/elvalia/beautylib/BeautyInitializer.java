/*
 * Prepares the native beauty library on a background thread as soon as an instance is built. The
 * constructor starts InitTask, which creates a directory on external storage, makes sure the model
 * file sp1.dat is in the app's external files directory, stores its path in
 * BeautyActivity.modelPath and then passes that path to BeautyJNI.nativeClassInit. The model is
 * copied from the assets only when the file is missing. Construction returns before any of this
 * finishes, so code that reads the model path or calls the native library cannot assume that
 * initialization is done.
 */
package com.elvalia.beautylib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import drarerel.makeupcamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BeautyInitializer {

    /**
     * Kept for the background task, which reads a string resource, the assets and the external
     * files directory through it.
     */
    Context context;

    public BeautyInitializer(Context context) {
        this.context = context;

        // The task runs off the calling thread, and nothing here waits for it or reports when it
        // ends.
        InitTask task = new InitTask();
        task.execute();
    }

    private void createDirectory() {
        // The path is the external storage root with the directory string resource appended, so
        // that string must begin with a path separator. mkdirs creates any missing parents, and
        // its result is not checked.
        File locDirectory = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory));
        locDirectory.mkdirs();
    }

    /**
     * Copies in 1024-byte chunks until read reports end of stream. Neither stream is closed here;
     * the caller owns both.
     */
    private void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inStream.read(buffer)) != -1)
            outStream.write(buffer, 0, read);
    }

    /**
     * Returns the absolute path of sp1.dat whether or not the file exists afterwards. Failures are
     * only logged, so the caller can get a path with no file behind it.
     */
    private String prepareModelFile() {
        Throwable tr = null;
        String modelFilePath;

        InputStream is = null;
        OutputStream os = null;
        File modelFile;

        // delete sp.dat if it is present
        File deprecatedModel = new File(context.getExternalFilesDir(null), "sp.dat");
        if (deprecatedModel.exists())
            deprecatedModel.delete();

        //CHECK MODEL FILE EXISTS
        modelFile = new File(context.getExternalFilesDir(null), "sp1.dat");

        modelFilePath = modelFile.getAbsolutePath();

        // The asset is copied only on the first run; an existing file is reused as is.
        if (!modelFile.exists()) {
            // copy the model file out of the assets

            AssetManager am = context.getAssets();
            String[] assets = null;

            String fileName = "sp1.dat";

            try {
                // If listing the assets fails, assets stays null and the copy is skipped.
                assets = am.list("");
            } catch (IOException e) {
                Log.e("tag", "Failed to get asset file list.", e);
            }
            if (assets != null)
                for (String filename : assets) {
                    // Only a file named sp1.dat at the root of the assets is copied. If none is
                    // listed, nothing is written.
                    if (filename.equals(fileName)) {
                        try {
                            is = am.open(filename);

                            if (modelFile.exists())
                                break;

                            os = new FileOutputStream(modelFile);
                            copyStream(is, os);
                            break;

                        } catch (IOException e) {
                            // the path is returned even when the copy fails; a partial copy is
                            // deleted, so the next run copies again
                            modelFile.delete();
                        } catch (Throwable t) {
                            // Any Throwable other than IOException is kept and logged after the
                            // loop instead of being thrown.
                            tr = t;
                        } finally {
                            if (is != null)
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            if (os != null)
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Rethrowing tr only sends it to printStackTrace, so this method never throws it to the
        // caller.
        try {
            if (tr != null)
                throw tr;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return modelFilePath;
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //Create Directory
            createDirectory();

            //Get Model File
            String modelPath = prepareModelFile();
            // The static path is set before the native call, so it is already available if that
            // call fails.
            BeautyActivity.modelPath = modelPath;

            System.out.println("INIT-1");
            // Native initialization runs on the background thread, and only after the model file
            // has been prepared.
            BeautyJNI.nativeClassInit(modelPath);
            System.out.println("INIT-2");

            return null;
        }
    }
}
