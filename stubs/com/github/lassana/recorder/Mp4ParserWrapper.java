// Stand-in for the MP4 append helper of the continuous audio recorder library
// (com.github.lassana.recorder.Mp4ParserWrapper), written on isoparser (com.googlecode.mp4parser).
package com.github.lassana.recorder;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Mp4ParserWrapper {

    private static final String TAG = "Mp4ParserWrapper";

    private Mp4ParserWrapper() {
    }

    /**
     * Appends the tracks of appendFile to those of mainFile, matched by handler (video to video,
     * sound to sound), and writes the result over mainFile. A missing mainFile becomes a copy of
     * appendFile. appendFile is left as it is. Returns false, with mainFile untouched, when either
     * file cannot be read or the result cannot be written.
     */
    public static boolean append(String mainFile, String appendFile) {
        File main = new File(mainFile);
        if (!main.exists()) {
            try {
                Files.copy(new File(appendFile).toPath(), main.toPath());
                return true;
            } catch (IOException e) {
                Log.e(TAG, "could not copy " + appendFile + " to " + mainFile, e);
                return false;
            }
        }
        File temp = new File(main.getPath() + ".append");
        FileDataSourceImpl mainSource = null;
        FileDataSourceImpl appendSource = null;
        FileOutputStream out = null;
        try {
            mainSource = new FileDataSourceImpl(main);
            appendSource = new FileDataSourceImpl(appendFile);
            Movie mainMovie = MovieCreator.build(mainSource);
            Movie appendMovie = MovieCreator.build(appendSource);

            List<Track> unmatched = new ArrayList<Track>(appendMovie.getTracks());
            Movie result = new Movie();
            result.setMatrix(mainMovie.getMatrix());
            for (Track track : mainMovie.getTracks()) {
                Track next = null;
                for (Track candidate : unmatched) {
                    if (candidate.getHandler().equals(track.getHandler())) {
                        next = candidate;
                        break;
                    }
                }
                if (next != null) {
                    unmatched.remove(next);
                    result.addTrack(new AppendTrack(track, next));
                } else {
                    result.addTrack(track);
                }
            }

            Container container = new DefaultMp4Builder().build(result);
            out = new FileOutputStream(temp);
            container.writeContainer(out.getChannel());
            out.close();
            out = null;
            mainSource.close();
            mainSource = null;
            if (!temp.renameTo(main)) {
                Log.e(TAG, "could not replace " + mainFile);
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "could not append " + appendFile + " to " + mainFile, e);
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(mainSource);
            closeQuietly(appendSource);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }
}
