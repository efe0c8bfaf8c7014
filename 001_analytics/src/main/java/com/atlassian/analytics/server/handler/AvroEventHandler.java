/*
 * Writes incoming EventMessages to Snappy-compressed Avro files on local disk, keeping one open
 * file per day partition (valid/year=/month=/day=/host=), and uploads finished files to S3. handle
 * appends each event to the file for the day of its received time, creating that file on first
 * use. Every second, tick flushes the files still under the age and size limits and passes the
 * rest to new threads, which close and upload them. handle and tick are synchronized on the
 * handler, and that lock guards partitionMap. At start-up init probes the temp directory and
 * uploads leftover files, and a shutdown hook closes open files and uploads what remains.
 */
package com.atlassian.analytics.server.handler;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.AwsClientConfig;
import com.atlassian.analytics.server.upload.AnalyticsServerS3Client;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@EnableScheduling
public class AvroEventHandler implements SimpleEventHandler
{
  private static final Logger log = LoggerFactory.getLogger(AvroEventHandler.class);
  private static final String FILE_EXTENSION = ".avro.snappy";
  private static DateTimeFormatter dayFmt = DateTimeFormat.forPattern("yyyy-MM-dd");
  private static DateTimeFormatter monthFmt = DateTimeFormat.forPattern("yyyy-MM");
  private static DateTimeFormatter yearFmt = DateTimeFormat.forPattern("yyyy");
  /**
   * Matches names ending in .avro.snappy in any letter case, so X.AVRO.SNAPPY is accepted too.
   */
  private final FilenameFilter avroSnappyFilter = new FilenameFilter()
  {
    @Override
    public boolean accept(File dir, String name)
    {
      return name.toLowerCase().endsWith(FILE_EXTENSION);
    }
  };
  private final FileFilter dirFilter = new FileFilter()
  {
    @Override
    public boolean accept(File pathname)
    {
      return pathname.isDirectory();
    }
  };
  /**
   * Holds the latest failure message reported by getStatus. It starts as OK and is only ever
   * overwritten by the two failure paths in handle, never reset.
   */
  private final AtomicReference<String> lastStatus = new AtomicReference<String>("OK");

  private final AwsClientConfig awsClientConfig;

  /**
   * By default a file is finalised after one hour (3600000 ms) or once it reaches 64 MiB (67108864
   * bytes), whichever tick notices first.
   */
  @Value("#{ systemProperties['avrohandler.timeoutms'] ?: '3600000' }")
  private long AVRO_HANDLER_FILE_TIMEOUT;

  @Value("#{ systemProperties['avrohandler.filesizetarget'] ?: '67108864' }")
  private long AVRO_HANDLER_FILE_SIZE;

  @Value("#{ systemProperties['avrohandler.tempfileroot'] ?: '/mnt/atlassian-analytics/' }")
  private String AVRO_HANDLER_TEMP_FILE_ROOT;

  /**
   * If this is unset, init falls back to the local canonical host name.
   */
  @Value("#{ systemProperties['avrohandler.host'] }")
  private String AVRO_HANDLER_HOST;

  @Value("#{ systemProperties['upload.avro.bucket'] }")
  private String AVRO_UPLOAD_BUCKET;

  @Value("#{ systemProperties['upload.avro.prefix']?: ''}")
  private String AVRO_UPLOAD_BUCKET_PREFIX;

  private String hostName;
  /**
   * Maps each partition path to its open writer. It is read and changed only while holding this
   * handler's lock.
   */
  private Map<String, AvroUploadManager> partitionMap = new HashMap<String, AvroUploadManager>();
  private File logDir;

  @Autowired
  public AvroEventHandler(AwsClientConfig awsClientConfig)
  {
    this.awsClientConfig = awsClientConfig;
  }

  @PostConstruct
  public void init()
  {
    logDir = new File(AVRO_HANDLER_TEMP_FILE_ROOT);
    // acquire hostname
    try
    {
      hostName = AVRO_HANDLER_HOST != null ? AVRO_HANDLER_HOST : InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch (UnknownHostException e)
    {
      log.error("Unable to get host name", e);
      throw new RuntimeException("Unable to get host name", e);
    }

    // Early detection of access issues
    long now = System.currentTimeMillis();
    // Uses the same layout as real partitions plus a _test leaf, so permission or disk problems
    // under the real path appear at start-up rather than on the first event.
    String testPartition = String.format("valid/year=%s/month=%s/day=%s/host=%s/_test", yearFmt.print(now), monthFmt.print(now), dayFmt.print(now), hostName);
    AvroUploadManager aum = null;
    try
    {
      aum = new AvroUploadManager(testPartition);
      aum.closeOutput(); // Forces access problems to appear
    }
    catch (IOException e)
    {
      log.error("Unable to create file in temp dir", e);
      throw new RuntimeException("Unable to create file in temp dir", e);
    }

    File file = aum.getFile();
    // The file is deleted first so that cleanUpPath finds the _test directory empty and removes
    // it, along with any parents that become empty.
    file.delete();
    cleanUpPath(file.getParentFile()); // Remove test file and path

    // Runs after the probe has been cleaned up, so the test file is not among the uploads.
    uploadOrphanFiles(); // Upload old files if they are left behind

    // Close and flush on SIGTERM
    Runtime.getRuntime().addShutdownHook(new JVMShutdownHook());
  }

  @Override
  public synchronized void handle(EventMessage event)
  {
    long eventTime = event.getReceivedTime();
    // The key uses the event's received time, not the current time, so an event stamped just
    // before midnight lands in that day's file even if it is handled later. The key also serves as
    // the file's directory path.
    String partition = String.format("valid/year=%s/month=%s/day=%s/host=%s", yearFmt.print(eventTime),
        monthFmt.print(eventTime), dayFmt.print(eventTime), hostName);
    if (!partitionMap.containsKey(partition))
    {
      try
      {
        // If creation fails, the event is dropped and lastStatus records why. The map stays
        // unchanged, so the next event for that day tries again.
        partitionMap.put(partition, new AvroUploadManager(partition));
      }
      catch (IOException e)
      {
        log.error("Failure handling (Partition Creation) event: " + event, e);
        lastStatus.set("Failure handling (Partition Creation) event: " + event + ", " + e.getMessage());
        return;
      }
    }
    final AvroUploadManager aum = partitionMap.get(partition);
    try
    {
      aum.writeOut(event);
    }
    catch (IOException e)
    {
      // A failed append drops only this event. The file stays in the map and keeps receiving later
      // events.
      log.error("Failure handling (Writing) event: " + event, e);
      lastStatus.set("Failure handling (Writing) event: " + event + ", " + e.getMessage());
    }
  }

  @Scheduled(fixedDelay = 1000)
  public synchronized void tick()
  {
    // Flush files still within the time and size limits; finalise and upload the rest
    long now = System.currentTimeMillis();
    // Iterates over a copy because entries are removed from partitionMap inside the loop.
    Map<String, AvroUploadManager> partitionMapCopy = new HashMap<String, AvroUploadManager>(partitionMap);
    for (Map.Entry<String, AvroUploadManager> pmkv : partitionMapCopy.entrySet())
    {
      AvroUploadManager aum = pmkv.getValue();
      // With the defaults, a file started 30 minutes ago holding 10 MB is only flushed, while one
      // started 61 minutes ago, or larger than 64 MiB, is finalised. getFileSize reads the length
      // on disk, so it counts only what earlier flushes wrote.
      if (now - aum.started < AVRO_HANDLER_FILE_TIMEOUT && aum.getFileSize() < AVRO_HANDLER_FILE_SIZE)
      {
        try
        {
          aum.flushOutput();
        }
        catch (IOException e)
        {
          log.warn("Failed to flush buffer to file", e);
        }
        continue; // still good to write
      }

      // Run in a separate thread, potentially waits for network IO
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          finalisePartitionFile(aum);
        }
      }).start();
      // The entry is removed at once, so the next event for that day creates a new file with a
      // fresh UUID name while the old one uploads.
      partitionMap.remove(pmkv.getKey());
    }
  }

  /**
   * Runs on its own thread, outside the handler's lock. If closing throws, the upload is skipped
   * and the file stays on disk, where the next start-up or shutdown pass over logDir picks it up.
   */
  public void finalisePartitionFile(AvroUploadManager aum)
  {
    try
    {
      aum.closeOutput();
      aum.uploadFile(AVRO_UPLOAD_BUCKET, AVRO_UPLOAD_BUCKET_PREFIX);
    }
    catch (IOException e)
    {
      log.warn("Failed to close file handle", e);
    }
  }

  /**
   * Collects .avro.snappy files at every depth under f. If f is itself a file, it is returned on
   * its own whatever its name.
   */
  private List<File> getFilesRecursively(File f)
  {
    ArrayList<File> files = new ArrayList<File>();
    if (f.isFile())
    {
      files.add(f);
    }
    else if (f.isDirectory())
    {
      files.addAll(Arrays.asList(f.listFiles(avroSnappyFilter)));
      List<File> dirs = Arrays.asList(f.listFiles(dirFilter));
      for (File dir : dirs)
      {
        files.addAll(getFilesRecursively(dir));
      }
    }
    return files;
  }

  private void uploadOrphanFiles()
  {
    AnalyticsServerS3Client as3 = new AnalyticsServerS3Client(awsClientConfig);
    List<File> filesAL = getFilesRecursively(logDir);
    int uploadedCount = as3.uploadFiles(filesAL, AVRO_UPLOAD_BUCKET, logDir, AVRO_UPLOAD_BUCKET_PREFIX, true);
    // A shortfall only logs a warning; start-up or shutdown carries on.
    if(uploadedCount < filesAL.size())
    {
      log.warn("Some orphaned files failed to be uploaded");
    }
  }

  @Override
  public Map<String, String> getStatus()
  {
    // Reports only the most recent failure, or OK if none has happened since start-up.
    return ImmutableMap.of("status", lastStatus.get());
  }

  /**
   * Deletes empty directories, working upwards from file. It stops at the first directory that is
   * non-empty or not a directory, or on reaching logDir, which is never removed itself. For
   * example, after an upload from .../day=D/host=H/, the host=H and day=D directories go if they
   * are left empty.
   */
  void cleanUpPath(File file)
  {
    // Clean-up the directory structure, working upwards from the file location
    for (File f = file; !logDir.equals(f) && f.isDirectory() && f.list().length == 0; f = f.getParentFile())
    {
      f.delete();
    }
  }

  /**
   * Represents one open Avro file for one partition. started records when the file was created,
   * for tick's age check.
   */
  private class AvroUploadManager
  {
    public final long started;
    private final String partition;
    private final String outputFile;
    private final File file;
    private final DataFileWriter<EventMessage> outputHandle;
    private final String tempFile;

    AvroUploadManager(String partition) throws IOException
    {
      this.partition = partition;
      // The bucket prefix, the partition and a random UUID make up the relative path, so every new
      // file for a partition gets a distinct name.
      this.outputFile = String.format("%s%s/%s%s", AVRO_UPLOAD_BUCKET_PREFIX, partition, UUID.randomUUID(), FILE_EXTENSION);
      // The extra "/" does no harm when the root already ends in one, because File collapses
      // repeated separators.
      this.tempFile = String.format("%s/%s", AVRO_HANDLER_TEMP_FILE_ROOT, outputFile);
      file = new File(tempFile);
      file.getParentFile().mkdirs();
      // create writes the Avro header with EventMessage's schema straight away, so the file exists
      // on disk as soon as the manager is built. init relies on this for its access check.
      this.outputHandle = new DataFileWriter<EventMessage>(new SpecificDatumWriter<EventMessage>()).setCodec(CodecFactory.snappyCodec()).create(EventMessage.getClassSchema(), file);
      this.started = System.currentTimeMillis();
    }

    public String getTempFile()
    {
      return tempFile;
    }

    public File getFile()
    {
      return file;
    }

    void flushOutput() throws IOException
    {
      outputHandle.flush();
    }

    void closeOutput() throws IOException
    {
      outputHandle.close();
    }

    void writeOut(EventMessage eventMessage) throws IOException
    {
      outputHandle.append(eventMessage);
    }

    long getFileSize()
    {
      return file.length();
    }

    void uploadFile(String bucket, String prefix)
    {
      try
      {
        // Closes first so the file is complete even when this is called on its own. A close
        // failure is logged and the upload still goes ahead.
        closeOutput();
      }
      catch (IOException e)
      {
        log.warn("Failed to close " + file.getAbsolutePath(), e);
      }
      // Deletes the file if transmission is successful
      AnalyticsServerS3Client as3 = new AnalyticsServerS3Client(awsClientConfig);
      // When the upload succeeds, any directories left empty by this partition are pruned.
      if(as3.uploadFile(bucket, prefix, logDir, file, true))
      {
        cleanUpPath(file.getParentFile());
      }
    }
  }

  private class JVMShutdownHook extends Thread
  {
    @Override
    public void run()
    {
      log.info("Started closing open files.");
      // Holds the handler's lock, so handle and tick do not change partitionMap meanwhile.
      synchronized (AvroEventHandler.this)
      {
        for (final AvroUploadManager aum : partitionMap.values())
        {
          try
          {
            aum.closeOutput();
          }
          catch (IOException e)
          {
            log.warn("Failed to close " + aum.getTempFile(), e);
          }
        }
      }
      log.info("Started uploading remaining files.");
      // Runs outside the lock and uploads every .avro.snappy file under logDir, including the
      // files just closed.
      uploadOrphanFiles();
      log.info("Finished uploading remaining files.");
    }
  }
}
