/*
 * Writes a string to a file in the app's files area on a background thread, then can hand that
 * file to another activity through an ACTION_SEND intent. TextShareBuilder gathers the inputs, and
 * build creates the task. onPreExecute shows a progress dialog unless silent is set,
 * doInBackground makes the folder and writes the file, and onPostExecute dismisses the dialog and
 * sends the share. The fileName field carries the base name into doInBackground and carries the
 * written path, or null, out to onPostExecute.
 */
package com.norsarix.export;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.util.Logger;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public class TextShareTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Held weakly so a pending task does not keep the context alive; each step reads it again with
     * get().
     */
    private final WeakReference<Context> contextRef;
    private String fileName;
    private final String folder;
    private final String extension;
    private final String content;
    private final String componentName;
    private final Bundle extras;
    private final boolean silent;
    private final boolean skipShare;
    private ProgressDialog progressDialog = null;

    TextShareTask (final TextShareBuilder builder)
    {
        this.contextRef    = new WeakReference<>(builder.context);
        this.fileName      = builder.fileName;
        // Leading dots are stripped, so ".txt", "..txt" and "txt" all give "name.txt".
        this.extension     = StringUtils.stripStart(builder.extension, ".");
        this.folder        = builder.folder;
        this.content       = builder.content;
        this.componentName = builder.componentName;
        this.extras        = builder.extras;
        this.silent        = builder.silent;
        this.skipShare     = builder.skipShare;
    }

    @Override
    protected void onPreExecute ()
    {
        super.onPreExecute();

        if (this.silent)
            return;

        this.progressDialog = new ProgressDialog(this.contextRef.get());
        this.progressDialog.setTitle (this.contextRef.get().getString(R.string.value_creating_txt));
        this.progressDialog.setMessage (this.contextRef.get().getString(R.string.label_status_please_wait));
        this.progressDialog.setCancelable (false);
        this.progressDialog.setIndeterminate (true);
        this.progressDialog.show();
    }

    @Override
    protected Void doInBackground (final Void... params)
    {
        final File path = new File (this.contextRef.get().getFilesDir(), this.folder);
        // If the folder is missing and cannot be created, the task ends without writing.
        if (!path.exists() && !path.mkdirs())
            return null;

        this.fileName = FileUtils.sanitizeFileName (this.fileName);
        final File file = FileUtils.getFileInFilesDir (this.fileName + "." + this.extension, this.folder);

        // writeTextFile returns the file path on success and null on failure, and onPostExecute
        // checks that value before sharing.
        this.fileName = writeTextFile (this.content, file);
        return null;
    }

    @Override
    protected void onPostExecute (final Void result)
    {
        super.onPostExecute (result);

        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();

        // Sharing is skipped when skipShare is set or when the context has been collected.
        if (this.skipShare || this.contextRef.get() == null)
            return;

        // A null componentName also skips sharing, because the intent is only ever sent to an
        // explicit component.
        if (this.fileName  == null || this.componentName == null)
            return;

        final Uri uri = FileUtils.getShareUri (this.fileName);
        final Intent intent = new Intent();
        // Extras go in first, so the EXTRA_STREAM set below replaces any stream the caller's
        // bundle held.
        if (this.extras != null)
            intent.putExtras (this.extras);

        intent.setAction (Intent.ACTION_SEND);
        intent.setType ("text/plain");
        // unflattenFromString expects the "package/class" form, and a string it cannot parse gives
        // a null component.
        intent.setComponent (ComponentName.unflattenFromString(this.componentName));
        intent.putExtra (Intent.EXTRA_STREAM, uri);
        // The flag grants the receiving activity read access to the URI carried in the intent.
        intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.contextRef.get().startActivity (intent);
    }

    public static class TextShareBuilder
    {
        private final Context context;
        private final String fileName;
        private final String extension;
        private final String content;
        private final String folder;
        private String componentName;
        private boolean skipShare;
        private Bundle extras;
        private boolean silent;

        /**
         * silent and skipShare start false, so by default a dialog is shown and the file is
         * shared. componentName and extras stay null until set.
         */
        public TextShareBuilder (final Context context, final String fileName, final String content, final String folder, final String extension)
        {
            this.context     = context;
            this.fileName    = fileName;
            this.content     = content;
            this.folder      = folder;
            this.extension   = StringUtils.stripStart (extension, ".");
            this.silent      = false;
            this.skipShare   = false;
        }

        public TextShareBuilder withComponentName (final String componentName)
        {
            this.componentName = componentName;
            return this;
        }

        public TextShareBuilder withSkipShare (final boolean skipShare)
        {
            this.skipShare = skipShare;
            return this;
        }

        public TextShareBuilder withExtras (final Bundle extras)
        {
            this.extras = extras;
            return this;
        }

        public TextShareBuilder withSilent (final boolean silent)
        {
            this.silent = silent;
            return this;
        }

        public TextShareTask build ()
        {
            return new TextShareTask(this);
        }
    };

    /**
     * Returns the written path only if the file exists afterwards; a null file, null content or an
     * IOException gives null. FileOutputStream replaces any existing contents, and
     * try-with-resources closes the stream.
     */
    private String writeTextFile (final String content, final File file)
    {
        if (file == null)
        {
            Logger.debug ("TxtFile", "no temp file generated");
            return null;
        }

        if (content == null)
        {
            Logger.debug ("TxtFile", "no content to save");
            return null;
        }

        try (FileOutputStream fileOut = new FileOutputStream(file))
        {
            fileOut.write (content.getBytes (StandardCharsets.UTF_8));
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            return null;
        }

        if (file.exists())
            return file.getPath();

        return null;
    }
}
