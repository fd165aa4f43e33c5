package notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads a push notification's image on an executor; the picture (or the failure) arrives
 * through getTask(). Images over MAX_BYTES are refused.
 */
public class ImageTask implements Closeable {
    public static final int MAX_BYTES = 1024 * 1024;

    private final URL url;
    private final TaskCompletionSource<Bitmap> result = new TaskCompletionSource<>();
    private volatile Future<?> future;

    private ImageTask(URL url) {
        this.url = url;
    }

    /** Null for a missing or malformed URL, so the notification goes without an image. */
    public static ImageTask create(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        try {
            return new ImageTask(new URL(imageUrl));
        } catch (MalformedURLException e) {
            Log.w("FirebaseMessaging", "Not downloading image, bad URL: " + imageUrl);
            return null;
        }
    }

    public void start(ExecutorService executor) {
        future = executor.submit(() -> {
            try {
                result.trySetResult(download());
            } catch (Exception e) {
                result.trySetException(e);
            }
        });
    }

    public Task<Bitmap> getTask() {
        return result.getTask();
    }

    @Override
    public void close() {
        Future<?> running = future;
        if (running != null) {
            running.cancel(true);
        }
        result.trySetException(new IOException("image download closed"));
    }

    Bitmap download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > MAX_BYTES) {
                    throw new IOException("image is larger than " + MAX_BYTES + " bytes");
                }
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new IOException("image could not be decoded: " + url);
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }
}
