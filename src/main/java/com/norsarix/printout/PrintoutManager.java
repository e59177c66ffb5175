/*
 * Keeps a single shared printout as a PrintoutAdapter, persisted as a JSON file in the app's
 * private files area. All file loads, text appends and saves run on one single-thread executor, so
 * they execute one at a time in the order they were submitted. Construction creates the executor
 * and adapter, then initialise makes sure the file exists, queues the load and gives an empty list
 * a blank line. Incoming device text is parsed by AddTextTask on the executor and appended to the
 * last line. Other methods copy the printout to the clipboard, remove or clear items, and build
 * export text through the adapter.
 */
package com.norsarix.printout;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceTracker;
import com.norsarix.device.KacParser;
import com.norsarix.export.ExportLauncher;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.printout.DeviceRecord;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public enum  PrintoutManager
{
    INSTANCE;

    /**
     * Created once in the constructor; every list operation and export in this class goes through
     * it.
     */
    private final PrintoutAdapter printoutList;
    /**
     * Set to true when a load is queued and cleared only by stopLoading; isSaving reports it.
     */
    private boolean saving = false;
    /**
     * Guard checked by both the constructor and initialise so the setup steps run only once.
     */
    boolean initialised = false;
    /**
     * A single-thread executor runs tasks one at a time in submission order, so the queued load
     * finishes before later appends or saves start.
     */
    private ExecutorService executor;

    PrintoutManager()
    {
        // The executor must exist before initialise runs, because startLoading submits to it.
        executor = Executors.newSingleThreadExecutor();
        printoutList = new PrintoutAdapter(KaneApp.appContext, R.layout.object_printout_items, R.id.printout_item_menu, R.id.group_menu, R.id.printout);

        if(!initialised)
        {
            initialise();
        }
    }

    private class AddTextTask implements Callable<Void>
    {
        final KacParser textProcessor;
        String text;
        final int index;

        AddTextTask(KacParser processor, String t, int curIndex)
        {
            textProcessor = processor;
            text = t;
            index = curIndex;
        }

        @Override
        public Void call()
        {
            // Parsing runs on the executor thread, after any tasks queued earlier; the append is posted
            // to the main thread in the same order.
            text = textProcessor.convertString(text, index);
            // The timestamp is taken when the task runs on the executor, not when appendTextAsync
            // was called.
            printoutList.appendToLastLineAsync(text, Calendar.getInstance().getTimeInMillis());
            return null;
        }
    }

    private void loadSavedPrintout()
    {
        try
        {
            // The 750 ms pause runs on the executor thread, so any appends or saves submitted
            // meanwhile wait behind it; an interruption is ignored and the read still proceeds.
            Thread.sleep(750);
        }
        catch (InterruptedException modeException)
        {
            //do nothing line
        }
        // Reads the JSON file in app_private_area that ensureFileExists created during initialise.
        this.printoutList.readFromFile(FileUtils.findExistingFile("printout_entire_thing",
                "json", "app_private_area"));
    }

    private void writeSavedPrintout(WeakReference<Context> contextReference)
    {
        // The context is read from the weak reference only when the task runs, and the JSON is
        // built at that point too, so the saved content reflects every task queued before it.
        ExportLauncher.saveDocumentSilently(
                contextReference.get(),
                "printout_entire_thing",
                this.printoutList.toJson(),
                "app_private_area",
                "json");
    }

    void startLoading()
    {
        // Set before submitting, so it is true even if the executor rejects the load.
        saving = true;
        Runnable r = this::loadSavedPrintout;

        try
        {
            this.executor.submit(r);
        }
        catch (RejectedExecutionException forceShutdownException)
        {
            // A rejected submission, for example after shutdown, means the load is skipped.
            forceShutdownException.getStackTrace();
        }
    }

    public void saveAsync()
    {
        WeakReference<Context> cw = new WeakReference<>(KaneApp.appContext);
        Runnable r = () -> writeSavedPrintout(cw);

        try
        {
            this.executor.submit(r);
        }
        catch (RejectedExecutionException forceShutdownException)
        {
            forceShutdownException.getStackTrace();
        }
    }

    void stopLoading()
    {
        saving = false;
    }

    public void initialise()
    {
        if(initialised)
        {
            return;
        }
        initialised = true;
        // Order matters: the file is created first, then the load is queued ahead of any append,
        // then an empty list gets its blank starter line.
        ensureFileExists("printout_entire_thing", "json", "app_private_area");
        startLoading();
        printoutList.addBlankIfEmpty();
    }

    public void releaseAdapter()
    {
       printoutList.addBlankLineAsync();
    }

    public void appendTextAsync(KacParser textProcessor, String text, int index)
    {
        // Sends message code -9 to the DeviceTracker handler before each submission, even when the
        // submission is then rejected.
        DeviceTracker.INSTANCE.getHandler().obtainMessage(-9).sendToTarget();

        try
        {
            this.executor.submit(new AddTextTask(textProcessor, text, index));
        }
        catch (RejectedExecutionException forceShutdownException)
        {
            // After shutdown the text is dropped and only a warning is logged.
            Logger.warning("PrintHelper", "... no executor " + forceShutdownException);
        }
    }

    public void shutdown()
    {
        // The save is queued before shutdown; ExecutorService.shutdown still runs tasks already
        // submitted, so the final save completes while later submissions are rejected.
        saveAsync();
        if(executor != null)
        {
            executor.shutdown();
        }
    }

    void ensureFileExists(String name, String ext, String path)
    {
        File f = new File(KaneApp.appContext.getFilesDir(), path);
        // mkdirs is tried only when the directory is missing; if it cannot be created, no file is
        // made.
        boolean created = f.exists() || f.mkdirs();
        if (created)
        {
            String fileName = FileUtils.sanitizeFileName(name);
            f = new File(f, fileName + "." + ext);
            // An existing file is left untouched; a missing one is created, and an IOException is
            // only printed.
            if (!f.exists())
            {
                try (FileOutputStream fos = new FileOutputStream(f))
                {
                    String output = "";
                    fos.write(output.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void copyAllToClipboard(boolean showToast, ClipboardManager clipboard)
    {
        if (clipboard != null)
        {
            // Format 0 is requested from the adapter; a blank result leaves the clipboard
            // unchanged and shows no toast.
            String clipText = printoutList.buildExportText(0);
            if (!TextHelper.isBlank(clipText))
            {
                clipboard.setPrimaryClip(ClipData.newPlainText(KaneApp.appContext.getString(R.string.clip_data_analyser_printout),
                        clipText));
                if(showToast) UiMessages.showToast(R.string.message_copied_printout);
            }
        }
    }

    public void copyItemToClipboard(ClipboardManager clipboard, DeviceRecord item)
    {
        // The analytics event is logged even when nothing is copied.
        AnalyticsEvents.logFunctionUsed("Printout Copy Item");

        // The item must be non-null, since its name is read after the clipboard check.
        if (clipboard != null && !TextHelper.isBlank(item.getName()))
        {
            clipboard.setPrimaryClip(ClipData.newPlainText(KaneApp.appContext.getString(R.string.clip_data_analyser_printout_item),
                    item.getName()));
            UiMessages.showToast(R.string.message_copied_item);
        }
    }

    public void copySelectedToClipboard(ClipboardManager clipboard)
    {
        StringBuilder s = new StringBuilder();
        // Each active item's trimmed name is followed by two CRLF pairs; for example, active names
        // "A " and "B" give "A\r\n\r\nB\r\n\r\n". The clipboard must be non-null here, and the
        // toast is shown even when nothing is active.
        for (DeviceRecord i : this.printoutList.getItems())
        {
            if (i.isActive())
            {
                s.append(i.getName().trim()).append("\r\n").append("\r\n");
            }
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(KaneApp.appContext.getString(R.string.clip_data_analyser_printout_item_selected),
                s.toString()));
        UiMessages.showToast(R.string.message_copied_print_item_selected);
    }

    public void removeItemAt(int index)
    {
        printoutList.removeItemAsync(index);
    }

    public void clearPrintout()
    {
        printoutList.clear();
    }

    /**
     *
     * @param format the export format passed to the adapter
     * @return a formatted copy of the adapter content
     */
    public String getPrintoutText(int format)
    {
        // Returns an empty string when the adapter is null; otherwise the format is passed
        // straight to the adapter.
        return (this.printoutList != null ? this.printoutList.buildExportText(format) : "");
    }

    public PrintoutAdapter getPrintoutList()
    {
        return this.printoutList;
    }

    public boolean isSaving()
    {
        return saving;
    }
}
