package com.fentebex.publisher;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps what a video save reports: its progress, then "saved <uri>" or the failure message. */
final class SaveOutcome implements VideoAlbumSaver.Result {
  final List<Integer> progress = new CopyOnWriteArrayList<>();
  private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

  @Override public void saved(Uri uri) { outcomes.add("saved " + uri); }
  @Override public void failed(String message) { outcomes.add(message); }
  @Override public void progress(int percent) { progress.add(percent); }

  String await() throws InterruptedException {
    String outcome = outcomes.poll(20, TimeUnit.SECONDS);
    if (outcome == null) throw new AssertionError("the save reported nothing");
    return outcome;
  }
}
