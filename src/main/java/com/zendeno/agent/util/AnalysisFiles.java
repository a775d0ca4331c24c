/*
 * Finds and removes the analysis directory stored next to a snapshot file, whose path is the
 * snapshot's absolute path with ".analysis" appended. hasAnalysis reports an analysis only when
 * that directory holds both the main and the check file. cleanAnalysis deletes the directory only
 * when its check file is present. deleteRecursively and deleteContents call each other to empty
 * nested directories before each directory is deleted.
 */
package com.zendeno.agent.util;

import java.io.File;

public class AnalysisFiles
{
  public static final String mainFileName = "main.dat";
  public static final String initialFileName = "initial.dat";
  public static final String checkFileName = "check.dat";
  public static final String analysisSuffix = ".analysis";
  public static final String instancesFileName = "instances.dat";
  public static final String setsFileName = "sets.dat";
  public static final String mapFileName = "map.dat";
  public static final String outgoingFileName = "outgoing.dat";
  public static final String outgoingOffFileName = "outgoing.off";
  public static final String outgoingOrigFileName = "outgoing.orig";
  public static final String addressFileName = "address.dat";
  public static final String retainedFileName = "retained.dat";
  public static final String uncompressedFileName = "uncompressed.dat";

  /**
   * A null snapshot is ignored; a directory without a regular check file is left in place.
   */
  public static void cleanAnalysis(File snapshotFile)
  {
    if (snapshotFile == null)
      return;
    File analysisDir = new File(snapshotFile.getAbsolutePath() + analysisSuffix);
    if (analysisDir.isDirectory())
    {
      File checkFile = new File(analysisDir, checkFileName);
      if (checkFile.isFile())
        deleteRecursively(analysisDir);
    }
  }

  public static boolean hasAnalysis(File snapshotFile)
  {
    File analysisDir = new File(snapshotFile.getAbsolutePath() + analysisSuffix);
    if (analysisDir.isDirectory())
    {
      File mainFile = new File(analysisDir, mainFileName);
      File checkFile = new File(analysisDir, checkFileName);
      if ((mainFile.exists()) && (checkFile.exists()))
        return true;
    }
    return false;
  }

  public static void deleteContents(File directory)
  {
    // listFiles returns null for a non-directory or on an I/O error, so such input deletes
    // nothing.
    File[] files = directory.listFiles();
    if (files == null)
      return;
    for (File file : files)
      if (file.isDirectory())
      {
        deleteRecursively(file);
        file.delete();
      }
      else
      {
        file.delete();
      }
  }

  /**
   * For a plain file, deleteContents gets no listing, so only the final delete runs; the result is
   * false when that delete fails, for example because a child could not be removed first.
   */
  public static boolean deleteRecursively(File file)
  {
    deleteContents(file);
    return file.delete();
  }
}
