/*
 * Decides whether a batch of files may be uploaded now and reports success. The static factory
 * builds the throttle from a retry manager. send asks the throttle first, then uploads, and feeds
 * the result back: success resets the throttle, and failure records the time so later calls can be
 * held back.
 */
package com.lansalor.allatin.analytics;

import java.io.File;
import java.util.List;

import app.admin.can.core.services.concurrency.retry.ExponentialBackoff;
import app.admin.can.core.services.concurrency.retry.RetryManager;
import app.admin.can.core.services.concurrency.retry.RetryPolicy;
import app.admin.can.core.services.events.FilesSender;

class FileSendGate implements FilesSender {
  private final FileUploader uploader;
  private final UploadThrottle throttle;

  /**
   * Wires the delay and the policy into one retry manager that the throttle uses.
   */
  public static FileSendGate create(FileUploader uploader) {
    RetryDelay retryDelay =
        new RetryDelay(new ExponentialBackoff(1000L, 8), 0.1d);
    RetryPolicy retryPolicy = new RetryPolicy(5);
    RetryManager retryManager = new RetryManager(retryDelay, retryPolicy);
    UploadThrottle throttle = new UploadThrottle(retryManager);

    return new FileSendGate(uploader, throttle);
  }

  FileSendGate(FileUploader uploader, UploadThrottle throttle) {
    this.uploader = uploader;
    this.throttle = throttle;
  }

  @Override
  public boolean send(List<File> accumulatedFiles) {
    // One monotonic reading is used both for the check and for recording a failure, so both see
    // the same instant.
    final long timestamp = System.nanoTime();

    if (throttle.allow(timestamp)) {
      final boolean uploadSuccessful = uploader.upload(accumulatedFiles);

      if (uploadSuccessful) {
        throttle.reset();
      } else {
        throttle.recordFailure(timestamp);
      }

      return uploadSuccessful;
    }

    // A held-back send uploads nothing and reports failure, the same as a failed upload.
    return false;
  }
}
