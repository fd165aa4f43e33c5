package app.facebook;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility class that creates {@link ExecutorService} for performing network operations.
 */
public abstract class NetworkExecutors {

  /**
   * A single thread, so network tasks run one at a time in submission order.
   */
  public static ExecutorService createNetworkExecutor() {
    return Executors.newSingleThreadExecutor(
            new NamedThreadFactory("Firebase-Messaging-Network-Io"));
  }
}
