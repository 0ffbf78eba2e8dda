package com.lansalor.allatin.analytics;

import java.io.File;
import java.util.List;

/** Uploads the finished event files to the analytics server. */
class FileUploader {
  private final AnalyticsServer server;

  FileUploader(AnalyticsServer server) {
    this.server = server;
  }

  /** Returns whether the server took all the files. */
  boolean upload(List<File> files) {
    return server.receive(files);
  }
}
