package com.belsatec.imusic.mp3.player;

import android.graphics.Bitmap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Writes small MP3 files (silent MPEG-2 layer III frames, 36 ms each) with ID3 tags for tests. */
public class TestAudio {

    /** tags: title, artist, album, genre, track, year in this order; null leaves a field out. */
    public static File mp3(File dir, String name, int seconds, String... tags) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] frame = new byte[36];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xF3; frame[2] = 0x18; frame[3] = (byte) 0xC0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = seconds * 1000 / 36; i > 0; i--) { out.write(frame); }
        }
        AudioFile af = AudioFileIO.read(file);
        Tag tag = af.getTagOrCreateAndSetDefault();
        FieldKey[] keys = { FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.YEAR };
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] != null) { tag.setField(keys[i], tags[i]); }
        }
        af.commit();
        return file;
    }

    /** Embeds the bitmap, as a PNG, as the file's cover art. */
    public static void cover(File file, Bitmap bitmap) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        AudioFile af = AudioFileIO.read(file);
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        af.getTag().setField(art);
        af.commit();
    }
}
