/*
 * Renders a View into a PNG in the app's files area on a background thread, then can send that
 * image to another activity with ACTION_SEND. ImageShareTask and FileShareTask follow the same
 * path. Each builder gathers the activity, view, name and folder; onPreExecute shows a progress
 * dialog; doInBackground creates the folder and calls the shared renderViewToPng; and
 * onPostExecute dismisses the dialog and sends the share. ImageShareTask also turns the view's
 * drawing cache on before rendering and tears it down afterwards, while FileShareTask leaves the
 * cache alone. The fileName field carries the base name in and the PNG path, or null, out.
 */
package com.norsarix.export;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ViewImageShare
{

    public static class ImageShareTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Activity and view are held weakly so the pending task does not keep them alive; each
         * step reads them with get().
         */
        private final WeakReference<FragmentActivity> fragmentRef;
        private final WeakReference<View> viewRef;
        private String fileName;
        private String folder;
        private String componentName;
        private final Bundle extras;
        private ProgressDialog progressDialog = null;

        ImageShareTask (final ImageShareBuilder builder)
        {
            this.fragmentRef  = new WeakReference<>(builder.fragment);
            this.viewRef      = new WeakReference<>(builder.view);
            this.fileName     = builder.fileName;
            this.folder       = builder.folder;
            this.componentName = builder.componentName;
            this.extras        = builder.extras;
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute();
            // The drawing cache is enabled here on the UI thread and released in onPostExecute.
            // buildDrawingCache(false) builds the cache without auto-scaling.
            this.viewRef.get().setDrawingCacheEnabled(true);
            this.viewRef.get().buildDrawingCache(false);

            this.progressDialog = new ProgressDialog(this.fragmentRef.get());
            this.progressDialog.setTitle   (this.fragmentRef.get().getString(R.string.value_creating_png));
            this.progressDialog.setMessage (this.fragmentRef.get().getString(R.string.label_status_please_wait));
            this.progressDialog.setCancelable (false);
            this.progressDialog.setIndeterminate (true);
            this.progressDialog.show();
        }

        @Override
        protected Void doInBackground (Void... params)
        {
            final File path = new File(this.fragmentRef.get().getFilesDir(), this.folder);
            // If the folder is missing and cannot be created, the task ends without rendering.
            if ( ! path.exists() && ! path.mkdirs())
                return null;

            this.fileName = FileUtils.sanitizeFileName(this.fileName);
            final File file = FileUtils.getFileInFilesDir (this.fileName + ".png", this.folder);

            // renderViewToPng returns the PNG path or null, and onPostExecute checks that value to
            // decide whether to share.
            this.fileName = renderViewToPng (this.viewRef, file);
            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            super.onPostExecute(result);
            final View view = this.viewRef.get();
            // The view may already have been collected, so the cache is released only through a
            // live reference.
            if (view != null)
            {
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(false);
            }

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            // The share is skipped if the activity has been collected or is finishing.
            if (this.fragmentRef.get() == null || this.fragmentRef.get().isFinishing())
                return;

            // Without a rendered file or a target component string there is nothing to send.
            if (this.fileName == null || this.componentName == null)
                return;

            final Uri uri   = FileUtils.getShareUri (this.fileName);
            final Intent intent = new Intent();
            // Extras are added first, so the EXTRA_STREAM set below replaces any stream the
            // caller's bundle held.
            if (this.extras != null)
                intent.putExtras(this.extras);

            intent.setAction (Intent.ACTION_SEND);
            intent.setType   ("image/png");
            // An unparsable component string, one not in "package/class" form, gives a null
            // component.
            intent.setComponent (ComponentName.unflattenFromString (this.componentName));
            intent.putExtra (Intent.EXTRA_STREAM, uri);
            // The flag grants the receiving activity read access to the URI carried in the intent.
            intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.fragmentRef.get().startActivity (intent);
        }

        public static class ImageShareBuilder
        {
            private final FragmentActivity fragment;
            private final View view;
            private String fileName;
            private final String folder;
            private String componentName;
            private Bundle extras;

            /**
             * Only activity, view, name and folder are required. componentName and extras stay
             * null unless set, and with no componentName the PNG is written but never shared.
             */
            public ImageShareBuilder (final FragmentActivity fragment, final View view, final String fileName, final String folder)
            {
                this.fragment  = fragment;
                this.view      = view;
                this.fileName  = fileName;
                this.folder    = folder;
            }

            public ImageShareBuilder withComponentName (final String componentName)
            {
                this.componentName = componentName;
                return this;
            }

            public ImageShareBuilder withExtras (final Bundle extras)
            {
                this.extras = extras;
                return this;
            }

            public ImageShareTask build ()
            {
                return new ImageShareTask(this);
            }
        };
    }

    public static class FileShareTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<FragmentActivity> fragmentRef;
        private final WeakReference<View> viewRef;
        private String fileName;
        private String folder;
        private String componentName;
        private final Bundle extras;
        private ProgressDialog progressDialog = null;

        FileShareTask (final FileShareBuilder builder)
        {
            this.fragmentRef   = new WeakReference<>(builder.fragment);
            this.viewRef       = new WeakReference<>(builder.view);
            this.fileName      = builder.fileName;
            this.folder        = builder.folder;
            this.componentName = builder.componentName;
            this.extras        = builder.extras;
        }

        @Override
        protected void onPreExecute ()
        {
            // Unlike ImageShareTask, no drawing cache is prepared here; renderViewToPng draws the
            // view directly onto its own canvas.
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(this.fragmentRef.get());
            this.progressDialog.setTitle   (this.fragmentRef.get().getString(R.string.value_creating_png));
            this.progressDialog.setMessage (this.fragmentRef.get().getString(R.string.label_status_please_wait));
            this.progressDialog.setCancelable (false);
            this.progressDialog.setIndeterminate (true);
            this.progressDialog.show();
        }

        @Override
        protected Void doInBackground (final Void... params)
        {
            final File path = new File(this.fragmentRef.get().getFilesDir(), this.folder);
            if ( ! path.exists() && ! path.mkdirs())
                return null;

            this.fileName = FileUtils.sanitizeFileName(this.fileName);
            final File file = FileUtils.getFileInFilesDir (this.fileName + ".png", this.folder);

            // Same rendering as ImageShareTask: the path or null replaces the base name for
            // onPostExecute.
            this.fileName = renderViewToPng (this.viewRef, file);
            return null;
        }

        @Override
        protected void onPostExecute (final Void result)
        {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            if (this.fragmentRef.get() == null || this.fragmentRef.get().isFinishing())
                return;

            if (this.fileName == null || this.componentName == null)
                return;

            final Uri uri = FileUtils.getShareUri (this.fileName);
            final Intent intent = new Intent();
            if (this.extras != null)
                intent.putExtras (this.extras);

            intent.setAction (Intent.ACTION_SEND);
            intent.setType   ("image/png");
            intent.setComponent (ComponentName.unflattenFromString (this.componentName));
            intent.putExtra (Intent.EXTRA_STREAM, uri);
            intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.fragmentRef.get().startActivity (intent);
        }

        public static class FileShareBuilder
        {
            private final FragmentActivity fragment;
            private final View view;
            private String fileName;
            private final String folder;
            private String componentName;
            private Bundle extras;

            /**
             * Mirrors ImageShareBuilder; the task it builds differs only in skipping the
             * drawing-cache setup.
             */
            public FileShareBuilder (final FragmentActivity fragment, final View view, final String fileName, final String folder)
            {
                this.fragment  = fragment;
                this.view      = view;
                this.fileName  = fileName;
                this.folder    = folder;
            }

            public FileShareBuilder withComponentName (final String componentName)
            {
                this.componentName = componentName;
                return this;
            }

            public FileShareBuilder withExtras (final Bundle extras)
            {
                this.extras = extras;
                return this;
            }

            public FileShareTask build ()
            {
                return new FileShareTask(this);
            }
        };
    }

    // draws the view into a bitmap and stores it as PNG; returns the file path or null
    private static String renderViewToPng (final WeakReference<View> viewRef, final File file)
    {
        // Returns null at once when no view reference or no target file is given.
        if (viewRef == null)
            return null;

        if (file == null)
        {
            Logger.debug ("FragmentPrintout", "no temp file generated");
            return null;
        }

        try
        {
            // The bitmap takes the view's measured size, so the view must already be laid out. At
            // 4 bytes per ARGB_8888 pixel, a 1080 × 1920 view needs 8,294,400 bytes.
            final Bitmap bitmap = Bitmap.createBitmap (viewRef.get().getMeasuredWidth(), viewRef.get().getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            viewRef.get().draw (canvas);
            FileOutputStream fileOut = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored. A false result means the image
            // was not written, and the method returns null.
            final boolean compressed = bitmap.compress (Bitmap.CompressFormat.PNG, 100, fileOut);
            // recycle frees the bitmap's pixel memory as soon as the PNG bytes are written,
            // instead of waiting for garbage collection.
            bitmap.recycle();
            fileOut.close();
            if ( ! compressed)
                return null;
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            return null;
        }

        // A path is returned only if the file exists after writing.
        if (file.exists())
            return file.getPath();

        return null;
    }
}
