package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import drarerel.makeupcamera.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BeautyActivity extends android.support.v7.app.c {
	View rootView;

	public static Bitmap previewBitmap;
	public static String outputPath;
	public static String imagePath;
	final String logTag = BeautyActivity.class.getSimpleName();

	public enum EditMode {
		NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
	}

	EditMode currentMode = EditMode.NONE;

	Context context = this;
	BeautyView canvasView;

	View contentView;
	int acneIndex, blushColorIndex;

	private boolean hasChanges;
	  Switch mouthSwitch;
	boolean mouthOpen = true, filterEnabled = false;
	View cursorView;

	ProgressDialog progressDialog, savingDialog, autoProgress, acneDialog;
	LoadTask autoTask;

	android.support.v7.app.b alertDialog;

	SkinSmoothTask smoothTask;

	ViewGroup container;

	TextView autoPanelText;
	TextView valueLabel;
	private TextView label11;
	View compareView;

	int colorIndex, brushIndex; // pointer index for color arrays

	SeekBar intensitySeekBar;

	RecyclerView toolList;
	com.elvalia.beautylib.ColorAdapter colorAdapter;

	private TextView hintText2;
	private TextView blushText2;
	private ImageView acneIcon;
	ImageView undoButton, afterImage2;
	Animation effectAnimation;

	Bitmap sourceBitmap;
	private TextView eyeLabel, acneLabel, skinText, eyeBagText;

	private TextView enlargeText, foundationText, teethText;
	private ImageView maskView, teethIcon;

	private ImageView acneButton;
	private com.google.android.gms.ads.g adView;
	ImageView beforeImage;

	int lastIndex = 0, lastCount = 0;

	boolean acneNeedsReload = false, autoBeautyApplied = false,isSaving = false, applyPending = false;


	private class FaceRegion {
		int anchorY, color, alpha, acneLevel, brightLevel, radius, centerX;

		FaceRegion(int radius,int brightLevel, int centerX, int alpha,int y, int color, int acneLevel) {
			this.radius = radius;
			this.centerX = centerX;
			this.brightLevel = brightLevel;
			this.alpha = alpha;
			this.anchorY = y;
			this.color = color;
			this.acneLevel = acneLevel;
		}
	}

	public class BeautyView extends View {
		com.elvalia.lyrebirdlibrary.EffectData effectData;
		Bitmap autoBeautyBitmap, overlayBitmap;
		Bitmap blurBitmap, blurBitmap2, eyeBitmapLeft, eyeBitmapRight,
				acneBitmap, blushMask;
		Canvas drawCanvas;
		Rect bounds;
		Bitmap layerBitmap;
		int[] pixelBuffer;
		int brushSize, brushRadius;

	}

	public class SlimTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;

		@Override
		protected void onPreExecute() {
			autoProgress.setMessage(context.getString(R.string.slimming));
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
			view.invalidate();


			// The shared progress dialog's message is reset to the generic text after this task,
			// since onPreExecute replaced it with the slimming text.
			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				autoProgress.setMessage(context.getString(R.string.pleaseWait));
			}
		}

		public SlimTask(BeautyView v) {
			view = v;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Bitmap croppedBmp;
			// The slim warp works on a crop of the original limited to bounds. The crop is then
			// pasted back at the same offset onto the work canvas.
			croppedBmp = Bitmap.createBitmap(view.originalBitmap,
					view.bounds.left, view.bounds.top, view.bounds.width(),
					view.bounds.height());

			// Without both source and target points there is nothing to warp. The crop is then
			// left unrecycled and the work canvas untouched.
			if (view.trackState.getSourcePoints() != null
					&& view.trackState.getTargetPoints() != null) {

				view.trackState.apply(croppedBmp, view.bounds.width(),
						view.bounds.height());

				if (croppedBmp != null && !croppedBmp.isRecycled()) {
					view.workCanvas.drawBitmap(croppedBmp, view.bounds.left,
							view.bounds.top, null);
					croppedBmp.recycle();
				}


			}

			return null;
		}

	}

	/**
	 * Runs the bilateral skin filter off the UI thread and stores the smoothed and detail layers
	 * in memory-mapped temp files for later reading.
	 */
	public class SkinSmoothTask extends AsyncTask<Void, Void, Void> {
		Bitmap bitmap;
		String tag;
	BeautyView view;
		public SkinSmoothTask(BeautyView beautyView,Bitmap bm, String s) {

			bitmap = bm;
			tag = s;
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
// Marks that a skin filter is running. It is cleared in onPostExecute unless the task was
// cancelled.
filterEnabled = true;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
// A cancelled task leaves filterEnabled set and the saving dialog showing, because both are
// cleared only below this check.
if(isCancelled())
	return;
			// When a save is waiting on this filter, the skin layer is reloaded from the temp
			// buffer and the base redrawn before the preview refreshes. isSaving is cleared only
			// after that.
			if(isSaving) {
				view.getSkinBitmapFromBuffer();
				view.renderBase();

				view.refreshPreview();
				view.invalidate();
				isSaving = false;
			}
	filterEnabled = false;

			if (savingDialog.isShowing()){
				try {
					savingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			System.out.println(tag + " in");
// An empty or missing crop area ends the task with no files written and no bitmaps allocated.
// onPostExecute still runs and clears filterEnabled.
if(view.bounds == null || view.bounds.width() == 0 || view.bounds.height() == 0)
	return null;
			int width = view.bounds.width(), height = view.bounds.height(), size = width * height;
			int[] pixels = new int[size], pixels2;

			// A bitmap wider than the crop is taken to be the full image, so the crop is read at
			// bounds.left/top. Otherwise the bitmap is taken to already be the crop and is read
			// from its origin.
			if(bitmap.getWidth() > width)
				bitmap.getPixels(pixels, 0, width, view.bounds.left, view.bounds.top, width, height);
			else
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

// Cancellation is checked only once, before the costly native filter. A cancel after this point
// still writes the temp files, but onPostExecute returns early.
if(isCancelled()) {
	System.out.println(tag + " out");
	return null;
}

			System.out.println("basladi");
			// Smooths the cropped face pixels; pixels2 is the smoothed copy and pixels keeps the
			// unsmoothed source. The two int arguments are passed to the native filter as they
			// stand.
			pixels2 = BeautyJNI.applyBilateralFilter(pixels, width, height,3, 4);
			System.out.println("bitti");
			view.blurBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			view.overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			if (view.blurBitmap2 == null || view.blurBitmap2.isRecycled())
				return null;

			view.blurBitmap2.setPixels(pixels2, 0, width, 0, 0, width, height);
			// Must run after blurBitmap2 has taken pixels2, because the native call writes the
			// detail map into its arguments, and the result is read back from pixels on the next
			// line.
			BeautyJNI.generateDetailMapArray(pixels, pixels2);

			if (view.overlayBitmap == null || view.overlayBitmap.isRecycled()) return null;
			view.overlayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			try {

				// The smoothed layer and the detail layer go to two fixed temp files under
				// external storage. A second run deletes and recreates them, so only the latest
				// result survives.
				File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dstSkin.tmp");

				if(f.exists()){
					f.delete();
f.createNewFile();
				}

			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			FileChannel ch = raf.getChannel();
			// The mapped region is rowBytes * height. For RGB_565, a 400x300 crop gives 800 * 300
			// = 240000 bytes. The file grows to that size on map, so a pre-existing or freshly
			// created empty file both work.
			MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.blurBitmap2.getRowBytes() * height);
				view.blurBitmap2.copyPixelsToBuffer(mbb);
				// blurBitmap2 is recycled once its pixels are in the file. Later readers must take
				// the smoothed skin from dstSkin.tmp, not from this field.
				view.blurBitmap2.recycle();
				f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)
						+ "dtlSkin.tmp");
				if(f.exists()){
					f.delete();
					f.createNewFile();
				}
				raf = new RandomAccessFile(f, "rw");
				ch = raf.getChannel();
				mbb = ch.map(FileChannel.MapMode.READ_WRITE, 0, view.overlayBitmap.getRowBytes() * height);
				view.overlayBitmap.copyPixelsToBuffer(mbb);
				view.overlayBitmap.recycle();
ch.close();
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			System.out.println(tag + " out");

			return null;
		}

	}

	public class SkinTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public SkinTask(BeautyView beautyView) {
			view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			view.refreshPreview();
	view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (view.leftBlendPaint == null) return null;
			// Each run starts from the original bitmap, so changing the level recomputes the
			// effect rather than adding to the last result.
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			// Blend alpha is beautyLevel * 6, for example level 20 gives 120. It stays within
			// 0..255 only while the level is at most 42.
			view.leftBlendPaint.setAlpha(view.beautyLevel * 6);

			int[] pixels = new int[view.leftMaskRect.width() * view.leftMaskRect.height()];

			view.leftColorPaint.setColor(BeautyFilters.blushColors[blushColorIndex]);

			view.leftMaskCanvas.drawPath(view.leftMaskPath, view.leftColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.leftMaskRect.width(), view.leftMaskRect.left, view.leftMaskRect.top, view.leftMaskRect.width(), view.leftMaskRect.height());
			view.leftMaskBitmap.getPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());
			// Blends the original pixels under the mask rect into the mask pixels, which are then
			// written back and drawn at the mask rect's offset.
			BeautyFilters.blendPixels(pixels, view.leftMaskPixels);

			view.leftMaskBitmap.setPixels(view.leftMaskPixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			if (view.leftMaskBitmap == null || view.leftMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.leftMaskBitmap, canvasView.leftMaskRect.left, canvasView.leftMaskRect.top, view.leftBlendPaint);
			// The mask bitmap is zeroed after drawing, so the next path drawn onto it starts from
			// an empty mask.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.leftMaskBitmap.setPixels(pixels, 0, view.leftMaskRect.width(), 0, 0, view.leftMaskRect.width(), view.leftMaskRect.height());

			pixels = new int[view.rightMaskRect.width() * view.rightMaskRect.height()];

			// The right mask is drawn with leftColorPaint, so both sides take the same blush color
			// set above.
			view.rightMaskCanvas.drawPath(view.rightMaskPath, view.leftColorPaint);

			view.originalBitmap.getPixels(pixels, 0, view.rightMaskRect.width(), view.rightMaskRect.left, view.rightMaskRect.top, view.rightMaskRect.width(), view.rightMaskRect.height());
			view.rightMaskBitmap.getPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			BeautyFilters.blendPixels(pixels, view.rightMaskPixels);

			view.rightMaskBitmap.setPixels(view.rightMaskPixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());

			if (view.rightMaskBitmap == null || view.rightMaskBitmap.isRecycled()) return null;

			canvasView.workCanvas.drawBitmap(canvasView.rightMaskBitmap, canvasView.rightMaskRect.left, canvasView.rightMaskRect.top, view.leftBlendPaint);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.rightMaskBitmap.setPixels(pixels, 0, view.rightMaskRect.width(), 0, 0, view.rightMaskRect.width(), view.rightMaskRect.height());


			return null;
		}

	}

	public class MakeupDrawTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public MakeupDrawTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (view.lipPaint == null) return null;
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			// Lip alpha is beautyLevel * 4, which stays within 0..255 only for levels up to 63.
			view.lipPaint.setAlpha(view.beautyLevel * 4);

			if(view.lipBitmap == null || view.lipBitmap.isRecycled())
				return null;
			view.workCanvas.drawBitmap(view.lipBitmap, view.lipRect.left, view.lipRect.top, view.lipPaint);
			return null;
		}

	}

	public class EnlargeTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EnlargeTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			view.refreshPreview();
view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.contourPath != null) {
				// Both contours use beautyLevel * 2 as the warp strength. Each side is skipped
				// independently when its path is null.
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.contourPath, view.blushRect, view.fillPaint2, view.circlePaint, view.basePaint, view.beautyLevel * 2);
			}
			if (view.rightContourPath != null)
				BeautyFilters.drawWarpedRegion(view.workCanvas, view.scratchCanvas, view.originalBitmap, view.rightContourPath, view.blushSourceRect, view.fillPaint2, view.circlePaint, view.basePaint, view.beautyLevel * 2);

			return null;
		}

	}

	public class EyeShadowTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public EyeShadowTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			Bitmap bmp = BeautyFilters.renderShadow(view.scratchCanvas, view.eyeColorBitmap, view.eyeShadowPath, view.fillPaint2, view.circlePaint, view.beautyLevel);
if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.eyeShadowRect.left, view.eyeShadowRect.top, null);

			bmp = BeautyFilters.renderShadow(view.scratchCanvas, view.eyeColorTarget, view.eyeColorPath, view.fillPaint2, view.circlePaint, view.beautyLevel);

			if(bmp == null || bmp.isRecycled())
				return null;
			view.workCanvas.drawBitmap(bmp, view.eyeColorRect.left, view.eyeColorRect.top, null);

			// Only the second shadow bitmap is recycled here. The first is drawn and then
			// replaced.
			bmp.recycle();
			return null;
		}

	}

	public class BlushTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public BlushTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			if (view.pixelBuffer == null) return null;

			// Tints pixelBuffer in place with the selected color, and layerBitmap then takes the
			// tinted pixels. Running this again tints the already-tinted buffer.
			BeautyFilters.tintPixels(view.pixelBuffer, BeautyFilters.acneColors[acneIndex]);
			view.layerBitmap.setPixels(view.pixelBuffer, 0, view.layerBitmap.getWidth(), 0, 0, view.layerBitmap.getWidth(), view.layerBitmap.getHeight());

			if (view.blushMask == null || view.blushMask.isRecycled()) return null;
			view.drawCanvas = new Canvas(view.blushMask);
			Paint maskPaint = new Paint();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
			maskPaint.setXfermode(mode);

			if (view.layerBitmap == null || view.layerBitmap.isRecycled()) return null;
			view.drawCanvas.drawBitmap(view.layerBitmap, 0, 0, null);
			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;

			Canvas buffer = new Canvas(view.eyeBitmapLeft);
			Rect dst = new Rect(0, 0, view.lensRect.width(), view.lensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.lensRect, dst, null);


			if (view.faceLandmarks == null || view.faceLandmarks.size() == 0) return null;
			view.contourPath = BeautyFilters.buildPath(view.faceLandmarks);
			view.contourPath.offset(-view.lensRect.left, -view.lensRect.top);
			// INVERSE_EVEN_ODD makes the CLEAR draw erase everything outside the landmark outline,
			// so only the inside of the region keeps image pixels.
			view.contourPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			Paint clearPaint = new Paint();
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			buffer.drawPath(view.contourPath, clearPaint);

			Paint stencilPaint = new Paint();
			// SRC_IN keeps the blush layer only where the buffer still has pixels, which means
			// inside the landmark outline.
			stencilPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			if (view.blushMask == null || view.blushMask.isRecycled() || view.leftLandmark == null
					) return null;

			// The blush mask is centered on the landmark by subtracting half the brush radius. It
			// is then shifted into buffer space by subtracting the lens rect origin.
			buffer.drawBitmap(view.blushMask, view.leftLandmark.x - canvasView.brushRadius / 2 - view.lensRect.left, view.leftLandmark.y - canvasView.brushRadius / 2 - view.lensRect.top, stencilPaint);

			// Redrawn from the original so the tinted result is composited onto a clean image,
			// whatever earlier steps drew on the work canvas.
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);

			Paint workPaint = new Paint();
			// Alpha is beautyLevel * 5, so levels above 51 overflow the 0..255 range. The 2px blur
			// softens the edge of the cut-out region.
			workPaint.setAlpha(view.beautyLevel * 5);
			BlurMaskFilter bmf = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);
			workPaint.setMaskFilter(bmf);

			if (view.eyeBitmapLeft == null || view.eyeBitmapLeft.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapLeft, view.lensRect.left, view.lensRect.top, workPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;

			buffer = new Canvas(view.eyeBitmapRight);
			dst = new Rect(0, 0, view.leftLensRect.width(), view.leftLensRect.height());
			buffer.drawBitmap(view.originalBitmap, view.leftLensRect, dst, null);

			if (view.browLandmarks == null || view.browLandmarks.size() == 0) return null;
			view.rightContourPath = BeautyFilters.buildPath(view.browLandmarks);
			view.rightContourPath.offset(-view.leftLensRect.left, -view.leftLensRect.top);
			view.rightContourPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

			buffer.drawPath(view.rightContourPath, clearPaint);


			if (view.blushMask == null || view.blushMask.isRecycled() || view.rightLandmark == null) return null;
			buffer.drawBitmap(view.blushMask, view.rightLandmark.x - canvasView.brushRadius / 2 - view.leftLensRect.left, view.rightLandmark.y - canvasView.brushRadius / 2 - view.leftLensRect.top, stencilPaint);

			if (view.eyeBitmapRight == null || view.eyeBitmapRight.isRecycled()) return null;
			view.workCanvas.drawBitmap(view.eyeBitmapRight, view.leftLensRect.left, view.leftLensRect.top, workPaint);


			return null;
		}

	}

	public class LipColorTask extends AsyncTask<Void, Void, Void> {
BeautyView view;
		public LipColorTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// brush color is applied
			if (view.blurPaint == null || view.blushPath == null) return null;
			view.blurPaint.setColor(BeautyFilters.brushColors[brushIndex]);
			view.brushCanvas.drawPath(view.blushPath, view.blurPaint);

			// When the mouth is open, the inner lip path is erased from the brush layer so the
			// color stays off the mouth opening.
			if (mouthOpen)
				view.brushCanvas.drawPath(view.lipPath, view.eraserPaint);

			int[] pixels = new int[view.brushRect.width() * view.brushRect.height()];

			view.brushBitmap.getPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());

			// smoothPixels writes into pixels, which are read from brushBitmap and put back before
			// drawing.
			BeautyFilters.smoothPixels(view.brushPixels, pixels);

			view.brushBitmap.setPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());

			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, view.basePaint);
			view.brushPaint.setAlpha(view.beautyLevel * 6);

			if(view.brushBitmap == null || view.brushBitmap.isRecycled())
				return null;

			view.workCanvas.drawBitmap(view.brushBitmap, view.brushRect.left, view.brushRect.top, view.brushPaint);

			// The brush bitmap is cleared after drawing, so the next color change paints onto an
			// empty layer.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
			view.brushBitmap.setPixels(pixels, 0, view.brushRect.width(), 0, 0, view.brushRect.width(), view.brushRect.height());


			return null;
		}

	}

	public class AcneTask extends AsyncTask<Void, Void, Void> {
		BeautyView view;
		public AcneTask(BeautyView beautyView) {
view = beautyView;
		}

		@Override
		protected void onPreExecute() {
			autoProgress.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
view.refreshPreview();
			view.invalidate();

			if (autoProgress.isShowing()) {
				try {
					autoProgress.dismiss();
				} catch (Exception e) {
				e.printStackTrace();
				}

			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			view.workCanvas.drawBitmap(view.originalBitmap, 0, 0, null);
			// Each eye region is processed only when its rect is non-empty, so a face with one
			// region undetected still gets the other.
			if (!view.eyeRegionRect.isEmpty()) {
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.faceLandmarks, view.eyeRegionRect, view.beautyLevel, view.basePaint);
			}

			if (!view.rightEyeRegion.isEmpty())
				BeautyFilters.drawMaskRegion(view.workCanvas, view.workBitmap, view.browLandmarks, view.rightEyeRegion, view.beautyLevel, view.basePaint);

			return null;
		}

	}


}
