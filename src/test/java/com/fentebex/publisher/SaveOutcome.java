/*
 * Collects a video save's callbacks as strings in a blocking queue, so a test thread can wait for
 * the first outcome, whichever thread reports it.
 */
package com.fentebex.publisher;

import android.net.Uri;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Keeps what a video save reports: "saved <uri>" or the failure message. */
final class SaveOutcome implements VideoAlbumSaver.Result {
  private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

  @Override public void saved(Uri uri) { outcomes.add("saved " + uri); }
  @Override public void failed(String message) { outcomes.add(message); }

  String await() throws InterruptedException {
    String outcome = outcomes.poll(20, TimeUnit.SECONDS);
    // poll returns null once twenty seconds pass with nothing queued, so a save that never reports
    // fails the test.
    if (outcome == null) throw new AssertionError("the save reported nothing");
    return outcome;
  }
}
