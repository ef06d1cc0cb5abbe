/*
 * Loads contact photos off the UI thread and shows them in ImageViews, dropping results for views
 * that have since been given another image. displayImage records the view's current key, wraps the
 * URI, view and a per-URI lock in an ImageLoadingInfo, and queues a LoadAndDisplayImageTask on a
 * pool created on first use. That task waits while the shared paused flag is set, decodes the
 * photo through the contacts provider under the URI's lock, and posts a DisplayBitmapTask to the
 * Handler made in displayImage. That task sets the bitmap only if the view's recorded key still
 * matches. init must be given a Context before any load, since tryLoadBitmap reads it.
 */
package com.telreno.phone.other.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ContactPhotoLoader {

	private static final String TAG = "ContactPhotoLoader";

	/**
	 * Shared pause flag. It is also the monitor that paused tasks wait on and that resume()
	 * notifies, so pause() and resume() affect tasks already queued.
	 */
	private final AtomicBoolean paused = new AtomicBoolean(false);
	public static final int DEFAULT_THREAD_PRIORITY = Thread.NORM_PRIORITY - 1; // 缺省线程优先级

	private static final String MEMORY_CACHE_KEY_FORMAT = "%1$s";
	/**
	 * Maps an ImageView's hashCode to the key of the image it should show now. A later
	 * displayImage for the same view overwrites the entry, which is how earlier tasks for that
	 * view find out they are stale.
	 */
	private final Map<Integer, String> cacheKeysForImageViews = Collections
			.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * One lock per URI string, so two tasks for the same URI decode one at a time. Keys are held
	 * weakly, so an entry can disappear once nothing else references that string.
	 */
	private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();

	// 线程池使用的线程数
	public static final int DEFAULT_THREAD_POOL_SIZE = 3;

	private ExecutorService imageLoadingExecutor;

	private static ContactPhotoLoader instance;
	private Context context;

	private ContactPhotoLoader() {
	}

	/**
	 * Returns the one shared loader, creating it on the first call.
	 */
	public static ContactPhotoLoader getInstance() {
		if (instance == null) {
			instance = new ContactPhotoLoader();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Call this on a thread with a Looper, normally the UI thread, because new Handler() binds to
	 * the calling thread and DisplayBitmapTask runs there. Example: displayImage(A, v) followed by
	 * displayImage(B, v) sets v's key to B, so the task for A stops at its next check and never
	 * shows its bitmap.
	 */
	public void displayImage(String uri, ImageView imageView) {
		String memoryCacheKey = generateKey(uri);
		prepareDisplayTaskFor(imageView, memoryCacheKey);
		ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(uri,
				imageView, getLockForUri(uri));
		LoadAndDisplayImageTask displayTask = new LoadAndDisplayImageTask(this,
				imageLoadingInfo, new Handler());

		submit(displayTask);
	}

	private void submit(final LoadAndDisplayImageTask task) {
		initExecutorsIfNeed();
		imageLoadingExecutor.submit(task);
	}

	void prepareDisplayTaskFor(ImageView imageView, String memoryCacheKey) {
		cacheKeysForImageViews.put(imageView.hashCode(), memoryCacheKey);
	}

	void cancelDisplayTaskFor(ImageView imageView) {
		// Called after a bitmap is shown, so the view has no pending key until its next
		// displayImage.
		cacheKeysForImageViews.remove(imageView.hashCode());
	}

	/**
	 * Decodes a file path straight to a Bitmap on the calling thread, without the pool. It returns
	 * null if the file can't be opened or read, and also when BitmapFactory can't decode it.
	 */
	public static Bitmap getLocalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			fis.close();
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	private void initExecutorsIfNeed() {
		// Recreates the pool after stop() has shut it down, so a later displayImage can still
		// load.
		if (imageLoadingExecutor == null || imageLoadingExecutor.isShutdown()) {
			imageLoadingExecutor = createTaskExecutor();
		}
	}

	private ExecutorService createTaskExecutor() {
		/**
		 * 任务队列：核心线程都在忙的时候，任务放到这个队列里面逐个处理
		 */
		BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

		ThreadFactory displayImageThreadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(DEFAULT_THREAD_PRIORITY);
				return t;
			}
		};
		// Core and maximum size are both DEFAULT_THREAD_POOL_SIZE and the queue is unbounded, so
		// at most three loads run at once and further tasks wait in FIFO order.
		return new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE,
				DEFAULT_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, taskQueue,
				displayImageThreadFactory);
	}

	/**
	 * Gives every task for the same URI string the same lock while the map entry lives.
	 */
	ReentrantLock getLockForUri(String uri) {
		ReentrantLock lock = uriLocks.get(uri);
		if (lock == null) {
			lock = new ReentrantLock();
			uriLocks.put(uri, lock);
		}
		return lock;
	}

	String getLoadingUriForView(ImageView imageView) {
		return cacheKeysForImageViews.get(imageView.hashCode());
	}

	public void pause() {
		paused.set(true);
	}

	/**
	 * Clears the flag and wakes all waiting tasks while holding the flag's monitor, matching the
	 * wait loop in LoadAndDisplayImageTask.run.
	 */
	public void resume() {
		synchronized (paused) {
			paused.set(false);
			paused.notifyAll();
		}
	}

	/**
	 * Interrupts running tasks and drops queued ones. A task interrupted while paused returns
	 * without loading, and one interrupted later is caught by checkTaskIsInterrupted.
	 */
	public void stop() {
		if (imageLoadingExecutor != null) {
			imageLoadingExecutor.shutdownNow();
		}
	}

	AtomicBoolean getPause() {
		return paused;
	}

	/**
	 * The format is just "%1$s", so the key equals the URI string exactly as given, before any
	 * encoding.
	 */
	private String generateKey(String imageUri) {
		return String.format(MEMORY_CACHE_KEY_FORMAT, imageUri);
	}

	final class ImageLoadingInfo {

		final String memoryCacheKey;
		final String uri;
		final ImageView imageView;
		final ReentrantLock loadFromUriLock;// 对列表没控制释放的保护

		public ImageLoadingInfo(String uri, ImageView imageView,
				ReentrantLock loadFromUriLock) {
			// Only the URI used for loading is encoded. The listed characters stay as they are, so
			// a content URI keeps its ':' and '/'. The key is built from the raw string so that it
			// matches the one stored by displayImage.
			this.uri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%");
			this.imageView = imageView;
			this.loadFromUriLock = loadFromUriLock;
			this.memoryCacheKey = generateKey(uri);
		}
	}

	final class LoadAndDisplayImageTask implements Runnable {

		private static final int BUFFER_SIZE = 8 * 1024; // 8 Kb

		// 每次解码图片，尝试的次数
		private static final int ATTEMPT_COUNT_TO_DECODE_BITMAP = 3;

		private final Handler handler;
		private final ContactPhotoLoader engine;
		private final ImageLoadingInfo imageLoadingInfo;

		final String uri;
		private final String memoryCacheKey;
		final ImageView imageView;

		public LoadAndDisplayImageTask(ContactPhotoLoader engine,
				ImageLoadingInfo imageLoadingInfo, Handler handler) {

			this.engine = engine;
			this.imageLoadingInfo = imageLoadingInfo;
			this.handler = handler;

			uri = imageLoadingInfo.uri;
			memoryCacheKey = imageLoadingInfo.memoryCacheKey;
			imageView = imageLoadingInfo.imageView;
		}

		/**
		 * Waits out a pause and drops the task if the view now wants another image. It then
		 * decodes under the per-URI lock, re-checking staleness before and after, and finally
		 * posts the bitmap to the handler's thread.
		 */
		@Override
		public void run() {
			/**
			 * 检查是否在pause
			 * 在pause状态的话，thread等待，pause下的imageLoading为不可用状态
			 */
			AtomicBoolean pause = engine.getPause();
			// wait() blocks until resume() notifies; an interrupt ends the task without loading. The
			// flag is read again under the lock, so a resume() in between is not missed.
			if (pause.get()) {
				synchronized (pause) {
					try {
						while (pause.get())
							pause.wait();
					} catch (InterruptedException e) {
						// 不用处理
						return;
					}
				}
			}

			// Checked before taking the lock, so stale tasks don't wait behind other loads of the
			// same URI.
			if (checkTaskIsNotActual()) { // imageView 是否已经用于其他图片
				return;
			}
			/**
			 * 同一个 uri 的加载按锁串行进行
			 */
			ReentrantLock loadFromUriLock = imageLoadingInfo.loadFromUriLock;
			loadFromUriLock.lock();
			Bitmap bmp;
			try {
				// Re-checked because the view may have been reassigned while this thread waited
				// for the lock.
				if (checkTaskIsNotActual()) {
					return;
				}

				bmp = tryLoadBitmap();
				// A failed decode ends the task quietly, and the view keeps whatever it showed
				// before.
				if (bmp == null) {
					return;
				}

				if (checkTaskIsNotActual()) {
					return;
				}
				if (checkTaskIsInterrupted()) {
					return;
				}
			} finally {
				// Released before posting, so other tasks for the URI can proceed while the UI
				// thread displays this one.
				loadFromUriLock.unlock();
			}

			// Last checks before posting. DisplayBitmapTask checks the key again on the UI thread,
			// because the view can still change after this point.
			if (!checkTaskIsNotActual() && !checkTaskIsInterrupted()) {
				DisplayBitmapTask displayBitmapTask = new DisplayBitmapTask(
						bmp, imageLoadingInfo, engine);
				handler.post(displayBitmapTask);
			}
		}

		/**
		 * Opens the contact's photo stream from the contacts provider using the contact URI built
		 * by ContactsHelper.loadContactPhoto. A contact without a photo gives a null stream and so
		 * a null bitmap. Any exception, including a null Context, is logged and yields null.
		 */
		private Bitmap tryLoadBitmap() {
			Bitmap bitmap = null;
			try {
				context.getContentResolver();
				Uri thisUri = Uri.parse(uri.toString());
				InputStream is = ContactsContract.Contacts
						.openContactPhotoInputStream(context.getContentResolver(), thisUri);
				try {
					bitmap = BitmapFactory.decodeStream(is, null, null);
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error in tryLoadBitmap()", e);
			}

			return bitmap;
		}

		/**
		 * True when the view's recorded key no longer equals this task's key, which includes the
		 * case where the entry was removed after another display.
		 */
		private boolean checkTaskIsNotActual() {
			String currentCacheKey = engine.getLoadingUriForView(imageView);
			boolean imageViewWasReused = !memoryCacheKey
					.equals(currentCacheKey);
			if (imageViewWasReused) {
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			return imageViewWasReused;
		}

		private boolean checkTaskIsInterrupted() {
			// Thread.interrupted() also clears the flag, so a second call returns false unless the
			// thread is interrupted again.
			return Thread.interrupted();
		}
	}

	/**
	 * 在 handler 所在线程把加载好的图片显示到 imageView 上
	 */
	final class DisplayBitmapTask implements Runnable {

		private final Bitmap bitmap;
		private final String memoryCacheKey;

		private final ImageView imageView;
		private final ContactPhotoLoader engine;

		public DisplayBitmapTask(Bitmap bitmap,
				ImageLoadingInfo imageLoadingInfo, ContactPhotoLoader engine) {

			this.bitmap = bitmap;
			imageView = imageLoadingInfo.imageView;
			memoryCacheKey = imageLoadingInfo.memoryCacheKey;
			this.engine = engine;
		}

		@Override
		public void run() {
			// Runs on the handler's thread. After showing the bitmap it removes the view's key, so
			// any other task for this view that finishes later finds no match and does nothing.
			if (!isViewWasReused()) {
				imageView.setImageBitmap(bitmap);
				engine.cancelDisplayTaskFor(imageView);
			}
		}

		/** imageView 是否已被复用来显示其他图片 */
		private boolean isViewWasReused() {
			String currentCacheKey = engine.getLoadingUriForView(imageView);
			boolean imageViewWasReused = !memoryCacheKey
					.equals(currentCacheKey);
			return imageViewWasReused;
		}

	}
}
