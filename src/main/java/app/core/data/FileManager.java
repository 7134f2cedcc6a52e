package app.core.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The files of the app's download folder. */
public class FileManager {
    public enum SortBy { Name, Date, Size }

    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    /** By name A-Z, by date newest first, or by size largest first; null when the folder can't be read. */
    public List<File> getFiles(SortBy sortBy) {
        File[] files = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        if (sortBy == SortBy.Date) {
            list.sort(Comparator.comparingLong(File::lastModified).reversed());
        } else if (sortBy == SortBy.Size) {
            list.sort(Comparator.comparingLong(File::length).reversed());
        } else {
            list.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        }
        return list;
    }
}
