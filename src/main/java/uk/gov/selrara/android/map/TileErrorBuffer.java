package uk.gov.selrara.android.map;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Helper class to manage list of tile errors so handles any overflow into to a callback to allow clients to handle tile errors. */
public final class TileErrorBuffer {
  public interface TileErrorCallbacks {
    /**
     * @param errorCount
     *          no of errors thrown
     */
    void onErrorOverflow(int errorCount);
  }

  // Controls number of multi problems callback must have before it fires.
  private static int mErrorBuffer = 5;
  private static TileErrorBuffer sInstance;
  private volatile int mErrorCount = 0;
  private volatile boolean mFiredError = false;
  /**
   * WeakReference keeps identity equality, so registering the same listener twice stores two
   * entries and it is called twice.
   */
  private final Set<WeakReference<TileErrorCallbacks>> mListeners = new HashSet<WeakReference<TileErrorCallbacks>>();

  /**
   * Use this as a singleton class. This method gets the instance of the tile error buffer.
   * 
   * @return the instance of the tile error buffer
   */
  public static TileErrorBuffer get() {
    // The constructor assigns sInstance itself.
    if (sInstance == null) {
      // sets class level var
      new TileErrorBuffer();
    }
    return sInstance;
  }

  /**
   * Listeners registered on the old instance are dropped. Callers still holding the old instance
   * keep counting errors on it.
   */
  public static void reset() {
    // Always create a new instance variable and throw the last one away
    // This is becuase we don't own the clients calling registerCallback
    // so have no way to deregister them
    new TileErrorBuffer();
  }

  /**
   * The threshold is static and shared by every instance. The callback fires when the count
   * exceeds it, so the default 5 fires on the sixth error without a success.
   */
  public static void setErrorBuffer(int errorBuf) {
    mErrorBuffer = errorBuf;
  }

  private TileErrorBuffer() {
    super();
    sInstance = this;
  }

  /**
   * Use a weak reference for the callback so won't cause leaks.
   * 
   * @param listener
   *          callback to notify on error overflow
   */
  public final void registerErrorListener(TileErrorCallbacks listener) {
    mListeners.add(new WeakReference<TileErrorCallbacks>(listener));
  }

  /**
   * This resets the count and re-arms the callback for the next run of errors.
   */
  public final void success() {
    mErrorCount = 0;
    mFiredError = false;
  }

  public final void clear() {
    success();
  }

  public final void error() {
    mErrorCount++;
    isEnoughErrors();
  }

  private final void isEnoughErrors() {
    // The callback fires once per run of errors, until success() or clear().
    if (mErrorCount > mErrorBuffer && !mFiredError) {
      for (Iterator<WeakReference<TileErrorCallbacks>> it = mListeners.iterator(); it.hasNext();) {
        WeakReference<TileErrorCallbacks> wListener = it.next();
        // A listener referenced only from here can be collected at any time and then gets no more
        // callbacks.
        if (wListener != null) {
          TileErrorCallbacks lis = wListener.get();
          if (lis != null) {
            lis.onErrorOverflow(mErrorCount);
          } else {
            // Drop listeners that have been garbage collected
            it.remove();
          }
        }
      }
      mFiredError = true;
    }
  }
}
