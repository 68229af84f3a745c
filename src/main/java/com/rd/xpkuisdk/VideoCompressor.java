/*
 * Compresses one video file into a new MP4 by re-encoding it through an EnhanceVideoEditor,
 * optionally stamping a watermark image taken from the app's assets. compress reads the SDK's
 * compress configuration, builds the editor's sources and a VideoConfig, picks the output path and
 * starts a save. The save's listener reports start, progress, completion or errors to the
 * ICompressVideoCallback. The callback, editor, output path and cancel message are static fields
 * shared by compress, the listener and cancel, so each compress call replaces the previous one's
 * state and cancel acts on the latest.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpkuisdk.callback.ICompressVideoCallback;
import com.rd.xpkuisdk.manager.CompressConfiguration;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoCompressor {
  private static ICompressVideoCallback callback = null;
  private static EnhanceVideoEditor editor;
  private static String outputPath;
  private static String cancelMessage="";

  /**
   * Must be called with a configuration already available from XpkSdk's service; the result
   * arrives later through the callback, not as a return value.
   */
  public static void compress(final Context context, String srcVideoPath,
                              final ICompressVideoCallback callback) {

    CompressConfiguration configuration = XpkSdk.getXpksdkService().getCompressConfiguration();
    VideoCompressor.callback = callback;
    editor = new EnhanceVideoEditor(context);
    // The cancel text is read now while a Context is at hand, because cancel takes no Context.
    cancelMessage = context.getString(R.string.compress_cancel);

    MediaObject media = EnhanceVideoEditor.createMediaObject(srcVideoPath);
    if (media != null) {
        editor.addDataSource(media);
    } else {
        // When the source cannot be turned into a media object, the error is reported at once and
        // nothing else is set up or saved.
        callback.onCompressError(context.getString(R.string.compress_add_error));
        return;
    }

    float ratio = 0;
    // The aspect ratio is width over height: 720x1280 gives 0.5625. It stays 0 when either
    // configured side is 0. calculateLayout fills outVideoSize from it.
    if (configuration.videoHeight!= 0 && configuration.videoWidth != 0) {
      ratio = (float)configuration.videoWidth / (float)configuration.videoHeight;
    }
    
    ArrayList<MediaObject> list = new ArrayList<MediaObject>();
    list.add(media);

    EnhanceVideoEditor.Size outVideoSize = new EnhanceVideoEditor.Size(0, 0);
    EnhanceVideoEditor.calculateLayout(list, ratio, outVideoSize);

    if (configuration.enableWatermark) {
      // The asset is copied to a cache file first because the editor is given a file path; a null
      // path skips the watermark.
      String watermarkPath = getWatermarkPath(context, "watermark.png");
      if (watermarkPath != null) {
              ImageObject watermark = (ImageObject) EnhanceVideoEditor.createMediaObject(watermarkPath);
              if (watermark != null) {
                  int watermarWidth = watermark.getWidth();
                  int watermarHeight = watermark.getHeight();
                  int videoWidth = outVideoSize.width;
                  int videoHeight = outVideoSize.height;
                  int watermarkx;
                  int watermarky;

                  Rect dstRect = new Rect();

                  // A custom rect scales the watermark by right and bottom, and places it by left
                  // and top within the space left over. For example, with a 720x1280 video, a
                  // 200x100 image, right and bottom 0.5, left 1 and top 0, the watermark is 100x50
                  // at x 620, y 0.
                  if (configuration.compressWatermarkRectF != null) {
                      //自定义比例布局
                      watermarWidth = (int)(watermarWidth * configuration.compressWatermarkRectF.right);
                      watermarHeight = (int)(watermarHeight * configuration.compressWatermarkRectF.bottom);
                      watermarkx = (int)((videoWidth - watermarWidth) * configuration.compressWatermarkRectF.left);
                      watermarky = (int)((videoHeight - watermarHeight) * configuration.compressWatermarkRectF.top);
                  } else {
                      //根据位置参数布局
                      //水印图片位置： 0左下，1左上，2右下，3右上
                      watermarkx = 0;
                      watermarky = 0;

                      // A position value outside 0–3 keeps the watermark at the top-left corner,
                      // 0,0.
                      if (configuration.watermarkPosition == 0) {
                          watermarkx = 0;
                          watermarky = videoHeight - watermarHeight;
                      } else if (configuration.watermarkPosition == 1) {
                          watermarkx = 0;
                          watermarky = 0;
                      } else if (configuration.watermarkPosition == 3) {
                          watermarkx = videoWidth - watermarWidth;
                          watermarky = 0;
                      } else if (configuration.watermarkPosition == 2) {
                          watermarkx = videoWidth - watermarWidth;
                          watermarky = videoHeight - watermarHeight;
                      }
                  }


                  dstRect.set(watermarkx, watermarky, watermarkx + watermarWidth, watermarky + watermarHeight);
                  // The source rect is the same Rect object as the destination, so both use the
                  // computed position and size.
                  Rect picSrcRect = dstRect;

                  SubtitleEffectsObject watermark2 = new SubtitleEffectsObject(watermarkPath, watermarWidth, watermarHeight);
                  watermark2.setClipRects(picSrcRect, dstRect, watermarWidth, watermarHeight);
                  watermark2.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                  watermark2.setTimelineRange(-media.getDuration(), 0);
                  watermark2.setZOrder(0);
                  editor.addDataSource(watermark2);
                  // The ImageObject was only needed for its size; the overlay added to the editor
                  // loads the image from watermarkPath.
                  watermark.release();
                  watermark = null;
              }
          }
    }

    final VideoConfig videoConfig = new VideoConfig();

    // −1 means no time scale is set; otherwise the scale is multiplied by 1,000,000, so 0.5 gives
    // a capture interval of 500000.
    if (XpkSdk.getTimeScale() != -1) {
      videoConfig.setCaptureInterval((int) (1000000 * XpkSdk.getTimeScale()));
    }
    videoConfig.setHardwareEncode(configuration.enableHWCode);
    videoConfig.setSafeMode(true);

    int x = 0, y = 0;

    // A configured side of 0 falls back to the size computed by calculateLayout.
    int width = configuration.videoWidth == 0 ? outVideoSize.width : configuration.videoWidth;
    int height = configuration.videoHeight == 0 ? outVideoSize.height : configuration.videoHeight;

    videoConfig.setVideoSize(width, height);

    // With a save directory configured, the directory is created if needed and a new file name is
    // made inside it; otherwise a temporary path is used.
    if (!TextUtils.isEmpty(configuration.savePath)) {
      File dcim = new File(configuration.savePath);
      PathUtils.ensureDirectory(dcim);
      outputPath = PathUtils.newFilePath(configuration.savePath, "VIDEO", "mp4");
    } else {
      outputPath = PathUtils.newTempPath();
    }


    // The listener reads the static callback parameter captured here and the static outputPath,
    // which a later compress call may already have replaced.
    EnhanceVideoEditor.SaveListener saveListener = new EnhanceVideoEditor.SaveListener() {
      @Override
      public void onSaveProgress(EnhanceVideoEditor editor, int current, int total) {
          callback.onProgress(current, total);
      }

      @Override
      public void onSaveStart(EnhanceVideoEditor editor) {
          callback.onCompressStart();
      }

      @Override
      public void onSaveFinished(EnhanceVideoEditor editor, int result) {
          // 编辑完成，关闭状态锁
          ExportFlags.setExporting(false);
          // A non-negative result counts as success and hands the finished file's path to the
          // host.
          if (result >= 0) {
              callback.onCompressComplete(outputPath);
          } else {
              // 失败删除视频文件
              File file = new File(outputPath);
              // Any failure deletes the partial output before anything is reported.
              file.delete();
              // Result −8 returns without calling the host at all.
              if(result == -8){
                  return;
              }
              // Result −264 gets its own message only when hardware encoding was on; with it off,
              // the generic message is used.
              if(result == -264 && configuration.enableHWCode){
                  callback.onCompressError(context.getString(R.string.compress_hc_error));
                  return;
              }
              String errorMessage = context.getString(R.string.export_failed);
              // Result −281 swaps the generic failure text for the no-free-space text; every other
              // negative result keeps the generic one, which is also logged with the code.
              if (result == -281) {
                  errorMessage = context.getString(R.string.export_failed_no_free_space);
              }
              callback.onCompressError(errorMessage);
              ErrorLogger.log(errorMessage + ",result:" + result);
              LogUtils.error(context.toString(), errorMessage + ",result:" + result);
          }

      }
    };
    // The save runs asynchronously; compress returns at once, and outcomes arrive only through
    // saveListener.
    editor.save(outputPath, videoConfig, null, saveListener, ratio);

  }


  /**
   * Stops a running save, deletes the output file and reports the cancel text through
   * onCompressError, so the host sees cancellation as an error.
   */
  public static void cancel(){
      if(null != editor){
          editor.cancelSave();
          editor = null;
      }
      new File(outputPath).delete();
    if (callback != null){
      callback.onCompressError(cancelMessage);
    }
  }

  /**
   * Returns the cached copy's path, or null when the copy could not be made or an IOException
   * occurred.
   */
  private static String getWatermarkPath(Context context, String path) {
    Resources res = context.getResources();
    String dstPath = PathUtils.getAssetCachePath("", path);

    File sd = new File(dstPath);
    try {
        // A missing cache file is always copied from the assets.
        if (!sd.exists()) {
            CoreUtils.assetRes2File(res.getAssets(), path, sd.getAbsolutePath());
        }else{
            long assertResourceLen = CoreUtils.getAssetResourceLen(res.getAssets(), path);
            long sdcardLen = sd.length();

            // An existing copy is refreshed when its length differs from the asset's, so a changed
            // asset replaces a stale file.
            if (assertResourceLen != sdcardLen) {
                //已经copy过的文件,对比大小
                CoreUtils.assetRes2File(res.getAssets(), path, sd.getAbsolutePath());
            }
        }

        // Checked again after copying, since the copy may not have produced the file.
        if (sd.exists()) {
            return dstPath;
        } else {
            return null;
        }
    } catch (IOException e) {
        e.printStackTrace();
        return null;
    }
  }

}
