/*
 * Keeps SLM data bytes in slmData.dat inside the module's data directory. The inherited storage
 * serves as a fallback source. getSlmData reads the file first. If the file is empty or
 * unreadable, it asks the superclass and copies any bytes it gets into the file, so later reads
 * come from the file.
 */
package com.welvitro.readyapi.license.slm.service;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.slm.storage.service.impl.DefaultSlmDataStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.ArrayUtils;

public class FileBasedSlmDataStorageService extends DefaultSlmDataStorageService {

  private final Path slmDataFile;

  public FileBasedSlmDataStorageService(String moduleName) {
    slmDataFile = ReadyApiPaths.moduleDataDir(moduleName).resolve("slmData.dat");
  }

  public Path getSlmDataFilePath() {
    return slmDataFile;
  }

  @Override
  public byte[] getSlmData() throws IOException {
    byte[] bytes = readFileBytes(slmDataFile);
    if (ArrayUtils.isEmpty(bytes)) {
      bytes = super.getSlmData();
      if (ArrayUtils.isNotEmpty(bytes)) {
        setSlmData(bytes);
      }
    }

    return bytes;
  }

  public void setSlmData(byte[] slmDataBytes) throws IOException {
    // Files.write creates or truncates the file but does not create a missing data directory.
    Files.write(slmDataFile, slmDataBytes);
  }

  public void removeSlmData() throws IOException {
    Files.deleteIfExists(slmDataFile);
  }

  private static byte[] readFileBytes(Path filePath) {
    try {
      return Files.readAllBytes(filePath);
    } catch (IOException e) {
      // Any read failure, a missing file included, becomes an empty array so that getSlmData falls
      // back to the superclass.
      return new byte[0];
    }
  }
}
