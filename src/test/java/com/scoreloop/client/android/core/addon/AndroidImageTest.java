/*
 * Tests AndroidImage against a content provider registered under the authority "media", which
 * serves a generated PNG or a text file and answers orientation queries. setUp starts the game,
 * registers the provider, clears its query log and writes both temp files; stop deletes them and
 * ends the game. Each test reads the PNG bytes that AndroidImage produces, checks their signature
 * and then their size and pixels. It also checks that only the turned photo's orientation column
 * was asked for.
 */
package com.scoreloop.client.android.core.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import com.scoreloop.client.android.core.model.Image.ResizeMode;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** AndroidImage on images of a device's media store (a provider under the authority "media"). */
@RunWith(RobolectricTestRunner.class)
public class AndroidImageTest {
    /** The device's media store: photo 1 stands upright, photo 2 is turned by 90 degrees, photo 3 is no image. */
    public static class MediaStore extends ContentProvider {
        /**
         * Each query is logged as "<last path segment> <projection joined by commas>", so a test
         * can check which id was asked for which columns; the field is static because Robolectric
         * builds the provider instance itself, and setUp clears it.
         */
        static final List<String> asked = new ArrayList<>();
        /**
         * Static so setUp can hand the provider the files it serves; the files are created anew
         * for every test and deleted in stop.
         */
        static File photo;
        static File text;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            asked.add(uri.getLastPathSegment() + " " + String.join(",", projection));
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row holds exactly one value, so it fits only a one-column projection; id "2"
            // reports 90 and every other id 0.
            cursor.addRow(new Object[] {uri.getLastPathSegment().equals("2") ? 90 : 0});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Id "3" is given the text file and every other id the photo, always read-only.
            return ParcelFileDescriptor.open(uri.getLastPathSegment().equals("3") ? text : photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private GameActivity game;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        // The authority "media" makes URIs built on Images.Media.EXTERNAL_CONTENT_URI resolve to
        // this provider.
        Robolectric.buildContentProvider(MediaStore.class).create("media");
        // The list is static and outlives a test, so without this the orientation check could pass
        // on an earlier test's query.
        MediaStore.asked.clear();
        // A 48x40 photo: 4 red columns, 40 green ones, 4 blue ones.
        BufferedImage image = new BufferedImage(48, 40, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 40; y++) {
                // Columns 0 to 3 are red, 4 to 43 green and 44 to 47 blue, so only a crop of the
                // middle 40 columns leaves every pixel green.
                image.setRGB(x, y, x < 4 ? 0xffff0000 : x < 44 ? 0xff00ff00 : 0xff0000ff);
            }
        }
        MediaStore.photo = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", MediaStore.photo);
        MediaStore.text = File.createTempFile("note", ".txt");
        Files.writeString(MediaStore.text.toPath(), "not an image");
    }

    @After
    public void stop() {
        MediaStore.photo.delete();
        MediaStore.text.delete();
        Game.stop();
    }

    private static Uri photo(int id) {
        // For example, photo(2) appends "2", the last path segment that the provider reads.
        return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    private static BufferedImage png(byte[] data) throws Exception {
        // Bytes 1 to 3 of a PNG signature are the ASCII letters "PNG", so this fails early when
        // the output is not a PNG.
        assertEquals("PNG", new String(data, 1, 3, "ISO-8859-1"));
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    @Test
    public void imageBecomesSquarePngCroppedScaledAndTurned() throws Exception {
        // Cropping the 48x40 photo to 40x40 has to drop 4 columns on each side; the green corners
        // prove that both the red and the blue edges were cut.
        BufferedImage cropped = png(new AndroidImage(photo(1), game.getContentResolver()).toPngByteArray(40, 40, ResizeMode.CROP));
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        assertEquals(0xff00ff00, cropped.getRGB(0, 0));
        assertEquals(0xff00ff00, cropped.getRGB(39, 39));

        // A 100x80 request is expected to come back as a 100x100 square, scaled up from the turned
        // photo.
        BufferedImage scaled = png(new AndroidImage(photo(2), game.getContentResolver()).toPngByteArray(100, 80, ResizeMode.CROP));
        assertEquals(100, scaled.getWidth());
        assertEquals(100, scaled.getHeight());
        // The turned photo's orientation must be read with a query that asks for the orientation
        // column alone.
        assertTrue(MediaStore.asked.contains("2 " + Images.ImageColumns.ORIENTATION));
    }

    @Test
    public void refusesOtherResizeModesAndStreamsThatAreNoImage() throws Exception {
        try {
            // Only CROP is accepted; FIT must be rejected with IllegalArgumentException.
            new AndroidImage(photo(1), game.getContentResolver()).toPngByteArray(40, 40, ResizeMode.FIT);
            fail("FIT accepted");
        } catch (IllegalArgumentException expected) {
        }
        // As on a device, data that is no image decodes to nothing (Robolectric's default makes up a bitmap).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        try {
            // The failure comes from the constructor itself, before any toPngByteArray call, and
            // is reported as FileNotFoundException.
            new AndroidImage(photo(3), game.getContentResolver());
            fail("no image accepted");
        } catch (FileNotFoundException expected) {
        }
    }
}
