package cz.dalteza.inplan.remote;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for manipulating Plantune server. The methods function similarly
 * to the corresponding Plantune API endpoint.
 */
@ParametersAreNonnullByDefault
public class PlantuneApiClient {

  private static final Logger LOG = LoggerFactory.getLogger(PlantuneApiClient.class);
  private final String serverUrl;

  private final URI apiUrl;
  private final String auth;
  private final HttpClient httpClient;

  public PlantuneApiClient(String serverUrl, String username, String password) {
    this.apiUrl = parseUrl(serverUrl).resolve("api/v2/");
    this.serverUrl = serverUrl;
    this.auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).version(HttpClient.Version.HTTP_1_1).build();
  }

  private static URI parseUrl(String serverUrl) {
    try {
      if (!serverUrl.endsWith("/")) serverUrl += "/";
      URI uri = new URI(serverUrl);
      final String scheme = uri.getScheme();
      if (scheme == null || !(scheme.equals("https") || scheme.equals("http")))
        throw new IllegalArgumentException("Invalid server URL - bad scheme");
      return uri;
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid server URL", e);
    }
  }

  private HttpRequest.Builder reqBuilder(String relPath, Multimap<String, String> parameters) {
    URI url = apiUrl.resolve(relPath);
    if (!parameters.isEmpty()) {
      Escaper esc = UrlEscapers.urlFormParameterEscaper();
      String query = parameters.entries().stream()
        .map(e -> esc.escape(e.getKey()) + "=" + esc.escape(e.getValue()))
        .collect(Collectors.joining("&"));
      try {
        url = new URI(url + "?" + query);
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }
    return HttpRequest.newBuilder().uri(url).timeout(Duration.ofMinutes(1)).header("Authorization", auth);
  }

  private String getStringResponse(HttpRequest request) throws IOException, InterruptedException {
    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    int statusCode = response.statusCode();
    if (statusCode >= 200 && statusCode < 300) {
      return response.body();
    } else {
      throw new RuntimeException("Invalid response " + statusCode + ": " + response.body());
    }
  }

  public List<String> getTables() throws IOException, InterruptedException {
    HttpRequest request = reqBuilder("tables", ImmutableListMultimap.of()).GET().build();
    HttpResponse<Stream<String>> response = httpClient.send(request, HttpResponse.BodyHandlers.ofLines());
    if (response.statusCode() != 200)
      throw new RuntimeException("Cannot list tables: " + response.body().collect(Collectors.joining("\n")));
    return response.body().toList();
  }

  public void downloadTables(OutputStream to, List<String> tableNames) throws IOException, InterruptedException {
    ImmutableListMultimap<String, String> parameters = Multimaps.index(tableNames, t -> "table");
    final HttpRequest request = reqBuilder("tables/data", parameters).header("Accept", "application/zip").GET().build();
    LOG.info("Downloading tables from {}", serverUrl);
    HttpResponse<InputStream> res = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    if (res.statusCode() != 200) {
      try (InputStream body = res.body()) {
        String msg = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        throw new RuntimeException("Cannot download tables: " + msg);
      }
    } else {
      try (InputStream body = res.body()) {
        body.transferTo(to);
      }
    }
    LOG.info("Downloaded tables from {}", serverUrl);
  }

  public byte[] downloadTablesAsBytes(List<String> tableNames) throws IOException, InterruptedException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    downloadTables(out, tableNames);
    return out.toByteArray();
  }

  public String uploadTables(InputStream fromZip, @Nullable String taskToRun) throws IOException, InterruptedException {
    String boundary = UUID.randomUUID().toString();

    List<HttpRequest.BodyPublisher> bodyParts = new ArrayList<>();
    if (taskToRun != null) {
      bodyParts.add(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\n" +
        "Content-Disposition: form-data; name=taskToRun\r\n" +
        "Content-Type: text/plain; charset=UTF-8\r\n\r\n" +
        taskToRun + "\r\n"));
    }
    bodyParts.add(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\n" +
      "Content-Disposition: form-data; name=file; filename=data.zip\r\n" +
      "Content-Type: application/zip\r\n\r\n"));
    bodyParts.add(HttpRequest.BodyPublishers.ofInputStream(() -> fromZip));
    bodyParts.add(HttpRequest.BodyPublishers.ofString("\r\n"));
    bodyParts.add(HttpRequest.BodyPublishers.ofString("--" + boundary + "--\r\n"));

    HttpRequest request = reqBuilder("tables/data", ImmutableListMultimap.of())
      .header("Content-Type", "multipart/form-data; boundary=" + boundary)
      .POST(HttpRequest.BodyPublishers.concat(bodyParts.toArray(new HttpRequest.BodyPublisher[0])))
      .build();

    LOG.info("Uploading tables to {}", serverUrl);
    String jobId = getStringResponse(request);
    LOG.info("Uploaded tables to {}", serverUrl);
    return jobId;
  }

  public String copyTablesFrom(PlantuneApiClient plantune, List<String> tableNames, @Nullable String taskToRun) throws IOException, InterruptedException {
    ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "PtClientUp"));
    try (PipedInputStream pis = new PipedInputStream(); PipedOutputStream pos = new PipedOutputStream(pis)) {
      Future<String> jobId = executor.submit(() -> uploadTables(pis, taskToRun));
      try {
        plantune.downloadTables(pos, tableNames);
      } catch (IOException | InterruptedException | RuntimeException e) {
        jobId.cancel(true);
        throw e;
      } finally {
        pos.close();
      }
      return jobId.get();
    } catch (ExecutionException e) {
      throw new RuntimeException("Download failed", e.getCause());
    } finally {
      executor.shutdown();
    }
  }

  public String startTask(String taskName) throws IOException, InterruptedException {
    HttpRequest request = reqBuilder("tasks/queue", ImmutableListMultimap.of("task", taskName))
      .POST(HttpRequest.BodyPublishers.noBody()).build();
    LOG.info("Starting task {} on {}", taskName, serverUrl);
    return getStringResponse(request);
  }

  public enum TaskStatus {
    RUNNING, QUEUED, SCHEDULED, DONE, FAILED;
  }

  @Nonnull
  public TaskStatus getTaskStatus(String taskId) throws IOException, InterruptedException {
    HttpRequest request = reqBuilder("tasks/queue/" + taskId, ImmutableListMultimap.of()).GET().build();
    String statusStr = getStringResponse(request);
    try {
      return TaskStatus.valueOf(statusStr.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException("Unexpected task state " + statusStr, e);
    }
  }

  public void waitFor(String jobId, Duration timeout) throws IOException, InterruptedException {
    LOG.info("Waiting for {} to finish on {}", jobId, serverUrl);
    Instant end = Instant.now().plus(timeout);
    while (true) {
      Thread.sleep(1000);
      TaskStatus status = getTaskStatus(jobId);
      switch (status) {
        case DONE -> {
          LOG.info("Task {} has finished successfully on {}", jobId, serverUrl);
          return;
        }
        case FAILED -> throw new RuntimeException("Task " + jobId + " has failed.");
        default -> {
          if (Instant.now().isAfter(end))
            throw new RuntimeException("Waiting for task " + jobId + " has timed out. Last known state: " + status);
        }
      }
    }
  }

  /**
   * Convenience method to run (and wait for) a task. The call blocks until the task finishes.
   *
   * @param taskName The name of the task
   * @param timeout  Duration after which waiting for completion fails
   * @throws IOException          When there is a networking or remote error
   * @throws InterruptedException When the thread is interrupted
   */
  public void runTask(String taskName, Duration timeout) throws IOException, InterruptedException {
    String jobId = startTask(taskName);
    waitFor(jobId, timeout);
  }

}
