/*
 * Exposes one web-callable method that passes a video URL and filename to MainActivity's album
 * saver. Progress goes out as "downloadProgress" events tagged with the caller's taskId, and the
 * call settles with the saved Uri or the failure message.
 */
package com.fentebex.publisher;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BoliMedia")
public class BoliMediaPlugin extends Plugin {
  @PluginMethod
  public void saveVideo(PluginCall call) {
    // Saving relies on the hosting activity, so any other host rejects the call before anything
    // starts.
    if (!(getActivity() instanceof MainActivity)) {
      call.reject("当前页面无法保存视频，请重新打开 APP");
      return;
    }
    final String taskId = call.getString("taskId", "");
    ((MainActivity) getActivity()).saveVideoToAlbum(call.getString("url", ""), call.getString("filename", "播栗视频.mp4"), new VideoAlbumSaver.Result() {
      public void progress(int value) { JSObject ev = new JSObject(); ev.put("taskId", taskId); ev.put("progress", value); notifyListeners("downloadProgress", ev); }
      public void saved(Uri uri) { JSObject result = new JSObject(); result.put("saved", true); result.put("album", "播栗"); result.put("uri", uri.toString()); call.resolve(result); }
      public void failed(String message) { call.reject(message); }
    });
  }
}
