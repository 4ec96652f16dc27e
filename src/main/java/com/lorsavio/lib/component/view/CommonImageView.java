/*
 * Shows an image that can be clipped to a circle or rounded rectangle, and loads it either through
 * Glide or through a shared thread pool backed by memory and disk bitmap caches. loadUrl and
 * loadFile give Glide a reused target that sets the bitmap and may also write it to a local cache
 * directory. With caching off, loadUrl uses loadImage instead, which tags the view with the URL
 * and loads off the main thread. The tag is shared state: a background result is shown only if the
 * tag still equals its URL. When no image is available, showDefaultImage tries a colour, then a
 * resource, then a generated text placeholder.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.cache.BitmapDiskCache;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.cache.DiskLruCache;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.ImageLockManager;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 自定义ImageView，支持背景，圆角，制定图片
 * 
 */
public class CommonImageView extends AppCompatImageView {
	private Context context;
	private String cacheDir;
	private String imageDir;
	private String text;
	private String phone;
	/**
	 * Background colours for the text placeholder. The phone number modulo 9 picks one, which
	 * matches the nine entries here.
	 */
	private final String[] colors = { "#cbc1dc", "#f45d8b", "#5cc9f4", "#4cc0ab", "#fe6b4d", "#69c66d", "#ffee26",
			"#88aa04", "#fe943e" };
	/**
	 * When true, Glide results are saved under cacheDir, and background loads read from cacheDir
	 * instead of the disk cache. Set through setLocalCache.
	 */
	private boolean useLocalCache = false;
	private boolean circularImage = false;
	private int backgroundResId;
	private int defaultImageResId;
	/**
	 * The value 1 draws an oval. Any other value draws a rectangle whose corners use
	 * circularRadius.
	 */
	private int circularMode = 1;
	/**
	 * Filled beneath the image inside the clipped layer. It starts at 0, which is
	 * Color.TRANSPARENT, so nothing is filled until a colour is set.
	 */
	private int circularBgColor;
	private float circularRadius = 10f;
	/**
	 * Width in pixels of the white outline drawn around the clipped shape. Zero or less draws no
	 * outline.
	 */
	private float strokeWidth;
	/**
	 * Boxed so that "not set" (null) differs from every colour. When set, it takes priority over
	 * every default image in showDefaultImage.
	 */
	private Integer defaultBgColor;

	/**
	 * DST_IN keeps layer pixels only where the mask is opaque, which cuts the drawn image to the
	 * mask's shape.
	 */
	private static final Xfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private Paint bitmapPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint maskPaint;
	private Paint strokePaint;
	private RectF strokeRect;
	/**
	 * Rebuilt when null, recycled or sized differently from the view; the shape setters clear it.
	 */
	private Bitmap circularMask;

	private boolean enableCache = true;

	// ~~~~~~~~~~~~~~~~~~~~~~~~~ loadUrl ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	private MyTarget urlTarget;
	/**
	 * Created with no URL, so results loaded from files are never written to the local cache
	 * directory.
	 */
	private MyTarget fileTarget;

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~ loadImage ~~~~~~~~~~~~~~~~~~~~~
	private BitmapLruCacheMgr bitmapCache;
	/**
	 * Supplies a lock per URL, so concurrent background loads of the same URL run one after
	 * another.
	 */
	private ImageLockManager lockManager;
	private DiskLruCache diskCache;
	/**
	 * Makes initCache switch to the portrait caches only once per view.
	 */
	private boolean initialized = false;

	public CommonImageView(Context context) {
		this(context, null);
	}

	/**
	 * Static: clears the shared "Portrait" memory cache and closes its disk cache, affecting every
	 * view that called initCache.
	 */
	public static void clearPortraitCache(Context context) {
		BitmapLruCacheMgr.getInstance("Portrait").clearCache();
		BitmapDiskCache.closeCache(context, "Portrait");
	}

	public CommonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initAttributes(context, attrs);

		// ~~~~~~~~~~~~~~~~ loadImage ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		File dirFile = AbstractBasicApplication.app.getExternalFilesDir("commom_img");
		// getExternalFilesDir returns null when external storage is unavailable, so internal
		// storage is used instead.
		if (dirFile != null) {
			imageDir = dirFile.getPath();
		} else {
			imageDir = AbstractBasicApplication.app.getFilesDir().getAbsolutePath() + "/commom_img";
		}
		FileUtil.createDir(imageDir, true);
	}

	/**
	 * Runs even when attrs is null, so the paints and default caches are always prepared. The
	 * attribute defaults of 1 and 10 match the field initialisers.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonImageView);
			this.backgroundResId = a.getResourceId(R.styleable.CommonImageView_backgroundResId, 0);
			this.defaultImageResId = a.getResourceId(R.styleable.CommonImageView_defaultImageResId, 0);
			this.circularMode = a.getInt(R.styleable.CommonImageView_circularMode, 1);
			this.circularRadius = a.getFloat(R.styleable.CommonImageView_circularRadius, 10f);
			this.circularImage = a.getBoolean(R.styleable.CommonImageView_isCircularMode, false);
			a.recycle();
		}

		bitmapPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(50);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// ~~~~~~~~~~~~~~~~ loadImage ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		bitmapCache = BitmapLruCacheMgr.getInstance();
		lockManager = ImageLockManager.getInstance();
		diskCache = BitmapDiskCache.openDiskCache(context, "CommonImageView", 10 * 1024 * 1024);
	}

	/**
	 * Draws an opaque white shape on a transparent bitmap the size of the view. A zero width or
	 * height makes createBitmap throw, and onDraw's catch absorbs that.
	 */
	private Bitmap createCircleMask() {
		int w = getWidth();
		int h = getHeight();
		Bitmap maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(maskBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		RectF rectf = new RectF(0, 0, w, h);
		if (this.circularMode == 1) {
			canvas.drawOval(rectf, paint);
		} else {
			float rx = DensityUtils.dpToPx(context, circularRadius);
			float ry = rx;
			canvas.drawRoundRect(rectf, rx, ry, paint);
		}
		return maskBitmap;
	}

	/**
	 * Draws into an offscreen layer so the DST_IN mask clips only this view's pixels, not whatever
	 * is already on the canvas beneath.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (circularImage) {
			try {
				int width = getWidth();
				int height = getHeight();
				int count = canvas.saveLayer(0f, 0f, width, height, null, Canvas.ALL_SAVE_FLAG);
				if (circularBgColor != Color.TRANSPARENT) {
					canvas.drawColor(circularBgColor);
				}
				super.onDraw(canvas);
				if(circularMask==null || circularMask.isRecycled() || circularMask.getWidth()!=width || circularMask.getHeight()!=height){
					circularMask = createCircleMask();
				}
				if(maskPaint==null) {
					maskPaint = new Paint();
					maskPaint.setFilterBitmap(false);
					maskPaint.setXfermode(dstInMode);
				}
				canvas.drawBitmap(circularMask, 0, 0, maskPaint);
				// Composites the masked layer back. The outline is drawn after this step so the
				// mask does not clip it.
				canvas.restoreToCount(count);
				if (strokeWidth > 0) {
					if (strokePaint == null) {
						strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						strokePaint.setColor(0xFFFFFFFF);
						strokePaint.setStyle(Paint.Style.STROKE);
						strokePaint.setStrokeWidth(strokeWidth);
					}
					if (strokeRect == null) {
						strokeRect = new RectF();
					}
					// Inset by half the stroke so the whole line stays inside the view, e.g. a
					// 4px stroke on 100x100 gives 2..98. Set on each draw, so size changes apply.
					strokeRect.set(strokeWidth / 2f, strokeWidth / 2f, (float) width - strokeWidth / 2f, (float) height - strokeWidth / 2f);
					if (this.circularMode == 1) {
						canvas.drawOval(strokeRect, strokePaint);
					} else {
						int rx = DensityUtils.dpToPx(context, circularRadius);
						int ry = rx;
						canvas.drawRoundRect(strokeRect, rx, ry, strokePaint);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onDraw(canvas);
		}
	}

	/**
	 * Empty URLs show the default. With caching off, this goes through loadImage, which passes
	 * null caches to the background loader.
	 */
	public void loadUrl(String url) {
		if (enableCache) {
			if (StringUtils.isEmpty(url)) {
				showDefaultImage();
			} else {
				// Created once and reused; its URL, updated on each call, names the local
				// cache file.
				if (urlTarget == null) {
					urlTarget = new MyTarget(url);
				}
				// Updated on every call so the saved file name follows the latest URL, even while
				// an earlier request is still in flight.
				urlTarget.imageUrl = url;
				RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
				requestBuilder.load(url);
				requestBuilder.into(urlTarget);
			}
		} else {
			this.loadImage(url);
		}
	}

	/**
	 * A null or missing file shows the default instead of asking Glide to load it.
	 */
	public void loadFile(File file) {
		if (file != null && file.exists()) {
			if (fileTarget == null) {
				fileTarget = new MyTarget(null);
			}
			RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
			requestBuilder.load(file);
			requestBuilder.into(fileTarget);
		} else {
			showDefaultImage();
		}
	}

	public void loadPath(String imgPath) {
		if (TextUtils.isEmpty(imgPath)) {
			showDefaultImage();
		} else {
			loadFile(new File(imgPath));
		}
	}

	/**
	 * Read only by showDefaultImage as a fallback resource. It does not change the view's actual
	 * background.
	 */
	public void setBackgroundResId(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}

	public void setCircularBgColor(int circularBgColor) {
		this.circularBgColor = circularBgColor;
	}

	/**
	 * Setters here do not invalidate, so changes take effect on the next draw.
	 */
	public void setCircularImage(boolean circularImage) {
		this.circularImage = circularImage;
	}

	/**
	 * 圆角矩形，还是圆形 1：圆形
	 */
	public void setCircularMode(int circularMode) {
		this.circularMode = circularMode;
		circularMask = null;
	}

	/**
	 * 设置圆角矩形的圆角大小
	 */
	public void setCircularRadius(float radius) {
		circularRadius = radius;
		circularMask = null;
	}

	public void setDefaultBgColor(Integer defaultBgColor) {
		this.defaultBgColor = defaultBgColor;
	}

	/**
	 * 设置默认图片的资源id
	 */
	public void setDefaultImageResId(int defaultImageResId) {
		this.defaultImageResId = defaultImageResId;
	}

	public void setEnableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}

	/**
	 * Clearing the tag makes any pending loadImage result be dropped, because the tag no longer
	 * equals that result's URL.
	 */
	public void setImageBitmapWithCheck(Bitmap bitmap) {
		setTag(null);
		Glide.with(context).load(bitmap).into(this);
	}

	public void setImageResourceWithCheck(@DrawableRes int resId) {
		setTag(null);
		Glide.with(context).load(resId).into(this);
	}

	public void setMyImageBitmap(Bitmap bm) {
		setTag(null);
		setImageBitmap(bm);
	}

	public void setMyImageResource(@DrawableRes int resId) {
		setTag(null);
		setImageResource(resId);
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setText(String text) {
		this.text = text;
	}

	private class MyTarget extends BitmapImageViewTarget {
		private String imageUrl;

		private MyTarget(String imageUrl) {
			super(CommonImageView.this);
			this.imageUrl = imageUrl;
		}

		/**
		 * Uses Glide's error drawable when one is supplied, and otherwise this view's own default
		 * image.
		 */
		@Override
		public void onLoadFailed(@Nullable Drawable errorDrawable) {
			if (errorDrawable != null) {
				super.onLoadFailed(errorDrawable);
			} else {
				showDefaultImage();
			}
		}

		@Override
		protected void setResource(Bitmap resource) {
			if (resource == null) {
				DebugLog.logInfo("CommonImageView", "bitmap == null");
				showDefaultImage();
			} else {
				setImageBitmap(resource);
				// Only the URL target carries an imageUrl, so only URL loads are saved, at quality
				// 100, under a name derived from the URL.
				if (useLocalCache && cacheDir != null && imageUrl != null) {
					String fileName = StringUtils.toFileName(imageUrl);
					ImageHelper.saveBitmapToFile(resource, new File(cacheDir, fileName), 100);
				}
			}
		}
	}

	/**
	 * Static cached pool shared by every instance. It adds a thread whenever all existing threads
	 * are busy.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Loads under the URL's lock and releases it in finally. The tag is checked twice: first to
	 * skip posting at all, then on the UI thread, because the view may have been rebound in
	 * between.
	 */
	private void loadImageAsync(final CommonImageView imageView, final String imageUrl,
			final BitmapLruCacheMgr imgCacheMgr, final DiskLruCache diskLruCache) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = null;
					ReentrantLock lock = lockManager.getLock(imageUrl);
					// Only logs contention. lock() below still waits for the lock.
					if (lock.isLocked()) {
						DebugLog.logInfo("CommonImageView", "image is loading:" + imageUrl);
					}
					lock.lock();
					DebugLog.logInfo("CommonImageView", "image is going to load:" + imageUrl);
					try {
						if (useLocalCache) {
							bitmap = BitmapDiskCache.loadBitmapFromUri(imageUrl, cacheDir, imgCacheMgr);
						} else {
							bitmap = BitmapDiskCache.loadBitmap(imageUrl, diskLruCache, imgCacheMgr);
						}
					} catch (Exception e) {
						DebugLog.logInfo("CommonImageView", "Exception:" + e.toString());
						e.printStackTrace();
					} finally {
						// 释放锁
						lock.unlock();
						DebugLog.logInfo("CommonImageView", "image is loaded:" + imageUrl);
					}

					if (imageView != null && (imageUrl != null) && imageUrl.equals(imageView.getTag())) {
						final Bitmap result = bitmap;
						imageView.post(new Runnable() {
							@Override
							public void run() {
								if (!imageUrl.equals(imageView.getTag())) {
									return;
								}
								if (result == null) {
									DebugLog.logInfo("CommonImageView", "bitmap == null");
									imageView.showDefaultImage();
								} else {
									imageView.setImageBitmap(result);
								}
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Priority order: defaultBgColor, then defaultImageResId, then backgroundResId, then 0 (no
	 * resource). With placeholder text set, each fallback still shows the text image.
	 */
	private void showDefaultImage() {
		if (defaultBgColor != null) {
			this.setBackgroundColor(defaultBgColor);
		} else if (defaultImageResId > 0) {
			showFallbackImage(defaultImageResId);
		} else if (backgroundResId > 0) {
			showFallbackImage(backgroundResId);
		} else {
			showFallbackImage(0);
		}
	}

	/**
	 * Puts the new bitmap in memory and removes the disk entry for the same key, so the disk cache
	 * does not keep the older copy.
	 */
	public void putImageToCache(String url, Bitmap bmp) {
		if (url == null || bmp == null) {
			return;
		}
		if (bitmapCache != null) {
			bitmapCache.putBitmap(url, bmp);
		}
		if (diskCache != null) {
			try {
				diskCache.remove(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The tag is set before anything else, even for an empty URL, so results for a previously
	 * requested URL are discarded.
	 */
	public void loadImage(String imageUrl) {
		try {
			this.setTag(imageUrl);
			if (StringUtils.isEmpty(imageUrl)) {
				this.showDefaultImage();
				return;
			}
			Bitmap bitmap = null;
			if (enableCache && bitmapCache != null)
				bitmap = bitmapCache.getBitmap(imageUrl);
			if (bitmap == null) {
				if (enableCache) {
					loadImageAsync(this, imageUrl, bitmapCache, diskCache);
				} else {
					loadImageAsync(this, imageUrl, null, null);
				}
			} else {
				this.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the text centred on a 100x100 square. The baseline formula centres the glyph box
	 * vertically, e.g. with ascent -46 and descent 12: 50 - 12 + 29 = 67.
	 */
	private Bitmap createTextPlaceholder() {
		int w = 100;
		int h = 100;
		Bitmap avatar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(avatar);
		int index = 0;
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		if (!TextUtils.isEmpty(phone)) {
			try {
				// Non-numeric phones keep index 0. For example, 13 % 9 = 4, which selects
				// "#fe6b4d".
				long tmp = Long.parseLong(phone) % 9;
				index = (int) tmp;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		float baseX = (w / 2f);
		float baseY = (h / 2f) - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2f;
		canvas.drawColor(Color.parseColor(colors[index]));
		canvas.drawText(text, baseX, baseY, textPaint);
		return avatar;
	}

	/**
	 * Placeholders are saved as a file named text+phone under imageDir and reused on later calls.
	 * A null phone adds "null" to the name. If decoding the saved file fails, the current image is
	 * left as it is.
	 */
	private void showFallbackImage(int defaultImageResId) {
		if (TextUtils.isEmpty(text)) {
			setImageResource(defaultImageResId);
		} else {
			String localPath = imageDir + "/" + text + phone;
			File file = new File(localPath);
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(localPath);
				if (bm != null) {
					setImageBitmap(bm);
				}
			} else {
				Bitmap bitmap = createTextPlaceholder();
				setImageBitmap(bitmap);
				String fileName = text + phone;
				String imgFile = imageDir + "/" + fileName;
				if (bitmap != null) {
					ImageHelper.saveBitmapToPath(bitmap, imgFile, 100);
				}
			}
		}
	}

	/**
	 * Converts the local path with ImageHelper.getImageUrl and then follows the same path as
	 * loadUrl.
	 */
	public void loadUrlFromPath(String localPath) {
		if (StringUtils.isEmpty(localPath)) {
			showDefaultImage();
		} else {
			loadUrl(ImageHelper.getImageUrl(localPath));
		}
	}

	/**
	 * Turning the cache off leaves the previous cacheDir in place.
	 */
	public void setLocalCache(boolean useLocalCache, String localCacheDir) {
		this.useLocalCache = useLocalCache;
		if (useLocalCache) {
			this.cacheDir = localCacheDir;
		}
	}

	/**
	 * Keeps only the last character, e.g. "Alice" becomes "e". Empty text becomes "#".
	 */
	public void setPlaceholderText(String text, String phone) {
		this.phone = phone;
		if (TextUtils.isEmpty(text)) {
			this.text = "#";
		} else {
			int len = text.length();
			if (len > 1) {
				this.text = text.substring(len - 1, len);
			} else {
				this.text = text;
			}
		}
	}

	/**
	 * A null user does nothing. Otherwise the view switches to the portrait caches first.
	 */
	public void loadUserIcon(IMUser user) {
		if (user != null) {
			this.initCache();
			String url = user.getIcon();
			this.loadImage(url);
		}
	}

	public void loadResolvedImage(String imageUrl) {
		this.initCache();
		this.loadImage(ImageHelper.resolveImageUrl(imageUrl));
	}

	public void initCache() {
		if (!this.initialized) {
			initialized = true;
			bitmapCache = BitmapLruCacheMgr.getInstance("Portrait");
			diskCache = BitmapDiskCache.openDiskCache(context, "Portrait", 10 * 1024 * 1024);
		}
	}

}
