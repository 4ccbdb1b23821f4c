/*
 * Runs image patching jobs in the background and keeps each job's state as a JSON audit file under
 * the configured base path, in a folder named by a random job id. patchImage writes a running
 * report, hands executeScript to the task executor and returns only the id. executeScript builds
 * the script arguments, writes the plan file, runs the shell script and overwrites the report with
 * the outcome. The request thread and the background task share one report object through an
 * AtomicReference, and a failure on either side rewrites the same file as failed. patchImageStatus
 * reads that file back to give the caller the stored response.
 */
package com.cyvifen.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvifen.config.AppConfig;
import com.cyvifen.dto.Constants;
import com.cyvifen.dto.CopaceticAuditReport;
import com.cyvifen.dto.CopaceticCyvifenReport;
import com.cyvifen.dto.CopaceticRequest;
import com.cyvifen.dto.CopaceticResponse;
import com.cyvifen.dto.MetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public class PatchingService {

	/**
	 * Serializes the audit report and also the request and response, which are stored inside the
	 * report as JSON strings.
	 */
	private ObjectMapper objectMapper;
	private AppConfig appConfig;
	/**
	 * Runs each background patching job; patchImage passes it to CompletableFuture.runAsync so the
	 * common pool is not used.
	 */
	private TaskExecutor taskExecutor;

	@Autowired
	public PatchingService(ObjectMapper objectMapper, AppConfig appConfig, TaskExecutor taskExecutor) {
		this.objectMapper = objectMapper;
		this.appConfig = appConfig;
		this.taskExecutor = taskExecutor;
	}

	/**
	 * Looks up a job's stored response by id; returns null for an id that resolves outside the
	 * base folder or has no report file.
	 */
	public CopaceticResponse patchImageStatus(String patchImageStatusId) throws IOException {
		log.debug("Starting to get the status of patch image {}", patchImageStatusId);
		// The id is both folder and file name, so an id of abc maps to base/abc/abc.json.
		String directoryPath = String.format("%s/%s", appConfig.getCyvifenPath(), patchImageStatusId);
		String filePath = String.format("%s/%s.json", directoryPath, patchImageStatusId);

		// Both paths are made absolute and normalized so dot segments in the id are resolved
		// before the containment test; an id of ../x normalizes to x.json beside the base folder,
		// fails startsWith and yields null.
		Path basePath = Paths.get(String.format("%s/", appConfig.getCyvifenPath())).toAbsolutePath().normalize();
		Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
			return null;
		}

		File file = new File(filePath);

		if (file.exists()) {
			String result = new String(Files.readAllBytes(Paths.get(filePath)));

			// The response sits inside the report as a JSON string, so it is parsed twice: once
			// for the report, then again for its response field.
			CopaceticAuditReport copaceticAuditReport = objectMapper.readValue(result, CopaceticAuditReport.class);

			CopaceticResponse response = objectMapper.readValue(copaceticAuditReport.getResponse(),
					CopaceticResponse.class);

			log.debug("Completed to get the status of patch image {} and response {}", patchImageStatusId, response);

			return response;

		}

		return null;
	}

	/**
	 * Starts a patching job and returns at once; the returned response carries only the job id,
	 * and the outcome is read later through patchImageStatus.
	 */
	public CopaceticResponse patchImage(CopaceticRequest request)
			throws JsonProcessingException, FileNotFoundException {
		log.debug("Starting to patch the image {}", request);

		String patchImageStatusId = UUID.randomUUID().toString();

		log.debug("Starting to patch the image and id is {}", patchImageStatusId);

		// Holds the one report that this thread creates and the background task updates; it stays
		// empty if setup fails before the first write, and the catch block checks for that.
		AtomicReference<CopaceticAuditReport> copaceticAuditReportReference = new AtomicReference<CopaceticAuditReport>();

		String directoryPath = String.format("%s/%s", appConfig.getCyvifenPath(), patchImageStatusId);

		String filePath = String.format("%s/%s.json", directoryPath, patchImageStatusId);

		try {

			File directory = new File(directoryPath);

			// mkdirs also creates any missing parent folders, such as the base path on first use.
			if (!directory.exists()) {
				directory.mkdirs();
			}

			CopaceticResponse copaceticResponse = new CopaceticResponse();
			copaceticResponse.setStatus(Constants.RUNNING);
			copaceticResponse.setMessage("Image patching is in progress...");

			CopaceticAuditReport copaceticAuditReport = new CopaceticAuditReport();
			copaceticAuditReport.setId(patchImageStatusId);
			copaceticAuditReport.setCreatedAt(new Date());
			copaceticAuditReport.setUpdateAt(new Date());

			copaceticAuditReport.setRequest(patchImageStatusId);
			copaceticAuditReport.setStatus(copaceticResponse.getStatus());

			String copaceticRequestString = objectMapper.writeValueAsString(request);

			copaceticAuditReport.setRequest(copaceticRequestString);

			String copaceticResponseString = objectMapper.writeValueAsString(copaceticResponse);

			copaceticAuditReport.setResponse(copaceticResponseString);

			// The report is written before the job starts, so a status query made right after this
			// call sees the running state rather than null.
			String reportJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(copaceticAuditReport);

			writeFile(filePath, reportJson);

			// Setting the reference only after the first write tells the catch block below whether
			// a file already exists to update.
			copaceticAuditReportReference.set(copaceticAuditReport);

			// The script runs on the injected executor, so this method does not wait; exceptions
			// from executeScript are caught here and recorded, since nothing reads the returned
			// future.
			CompletableFuture.runAsync(() -> {
				try {
					executeScript(request, patchImageStatusId, directoryPath,copaceticAuditReportReference);
				} catch (Exception ex1) {
					log.error("Error while streaming console logs, Exception : ", ex1);
					CopaceticResponse errorCopaceticResponse = new CopaceticResponse();
					errorCopaceticResponse.setPatchSummary(ex1.getMessage());
					errorCopaceticResponse.setStatus(Constants.FAILED);
					errorCopaceticResponse.setMessage("Image Patching Failed");
					try {

						// The reference was set before the task was submitted, so it is never
						// empty here.
						CopaceticAuditReport copaceticErrorAuditReport = copaceticAuditReportReference.get();

						String copaceticFailedResponseString = objectMapper.writeValueAsString(errorCopaceticResponse);

						copaceticErrorAuditReport.setResponse(copaceticFailedResponseString);
						copaceticErrorAuditReport.setStatus(Constants.FAILED);
						copaceticErrorAuditReport.setUpdateAt(new Date());
						String errorJson = objectMapper.writerWithDefaultPrettyPrinter()
								.writeValueAsString(copaceticErrorAuditReport);

						// Overwrites the report in place, so a later status call sees failed with
						// the exception message as patch summary.
						writeFile(filePath, errorJson);
					} catch (FileNotFoundException | JsonProcessingException e) {
						// Errors while recording the failure are only logged; the file then keeps
						// its last written state.
						log.error("Error while saving the copacetic rawresponse details, Exception : ", e);
					}
				}
			}, taskExecutor);

		} catch (Exception ex) {

			// Reached for failures before or while handing off the job, such as serializing the
			// request, writing the first report or submitting the task; the caller still gets the
			// id.
			log.error("Error while triggering job, Exception : ", ex);

			CopaceticResponse copaceticResponse = new CopaceticResponse();
			copaceticResponse.setPatchSummary(ex.getMessage());
			copaceticResponse.setStatus(Constants.FAILED);
			copaceticResponse.setMessage("Image Patching Failed");

			CopaceticAuditReport copaceticAuditReport = copaceticAuditReportReference.get();

			// An empty reference means the first write never finished, so a fresh report is built;
			// otherwise the stored one is marked failed and rewritten.
			if (null == copaceticAuditReport) {
				copaceticAuditReport = new CopaceticAuditReport();
				copaceticAuditReport.setId(patchImageStatusId);
				copaceticAuditReport.setRequest(patchImageStatusId);
				copaceticAuditReport.setStatus(copaceticResponse.getStatus());

				String copaceticRequestString = objectMapper.writeValueAsString(request);

				copaceticAuditReport.setRequest(copaceticRequestString);

				String copaceticResponseString = objectMapper.writeValueAsString(copaceticResponse);

				copaceticAuditReport.setResponse(copaceticResponseString);
				copaceticAuditReport.setUpdateAt(new Date());

				String reportJson = objectMapper.writerWithDefaultPrettyPrinter()
						.writeValueAsString(copaceticAuditReport);

				writeFile(filePath, reportJson);

				copaceticAuditReportReference.set(copaceticAuditReport);
			} else {
				String copaceticFailedResponseString = objectMapper.writeValueAsString(copaceticResponse);
				copaceticAuditReport.setResponse(copaceticFailedResponseString);
				copaceticAuditReport.setStatus(Constants.FAILED);
				copaceticAuditReport.setUpdateAt(new Date());
				String reportJson = objectMapper.writerWithDefaultPrettyPrinter()
						.writeValueAsString(copaceticAuditReport);
				writeFile(filePath, reportJson);
			}

		}

		CopaceticResponse response = new CopaceticResponse();
		response.setId(patchImageStatusId);
		return response;

	}

	/**
	 * Derives seven positional script arguments from the image reference. For
	 * acct.reg.zone.region.host/app:v1 they are region, acct, the full image, the id, v1, the
	 * folder and acct.reg.zone.region.host/app. The image needs at least three dots and a colon
	 * after its last slash, or the array indexing throws.
	 */
	private String[] getScriptArguments(CopaceticRequest request, String patchImageStatusId, String directoryPath) {

		log.debug("Starting to construct script arguments the image {}", patchImageStatusId);

		List<String> arguments = new ArrayList<String>();

		String image = request.getImage();

		String dockerImage = image.substring(image.lastIndexOf("/") + 1);
		String[] dockerDetails = dockerImage.split(":");

		String[] parts = image.split("\\.");

		arguments.add(parts[3]);
		arguments.add(parts[0]);
		arguments.add(image);
		arguments.add(patchImageStatusId);
		// The text after the first colon of the last path segment: the tag, or the digest hex for
		// an @sha256 reference.
		arguments.add(dockerDetails[1]);
		arguments.add(directoryPath);
		
		String repositoryName = image.substring(0, image.lastIndexOf(":"));
		
		// For x.y.z.w.h/app@sha256:abc the last colon is inside the digest, so the name is cut at
		// @sha256 instead, giving x.y.z.w.h/app.
		if (image.contains("@sha256")) {
			repositoryName = image.substring(0, image.lastIndexOf("@sha256"));
		}
		
		arguments.add(repositoryName);

		log.debug("Completed to construct script arguments the image {}", patchImageStatusId);

		return arguments.toArray(new String[0]);
	}

	/**
	 * Writes the request plan, wrapped in metadata, as cyvifen_plan.json in the job folder before
	 * the script starts; the script receives the same folder path as an argument.
	 */
	private void createCyvifenReport(CopaceticRequest request, String directoryPath)
			throws JsonProcessingException, FileNotFoundException {
		log.debug("Starting to construct cyvifen report for the the image {}", request.getImage());

		MetaData metaData = new MetaData();
		metaData.setBalancedPlanComponentsVulnerabilityFixes(request.getPlan());

		CopaceticCyvifenReport report = new CopaceticCyvifenReport();
		report.setMetaData(metaData);

		String reportJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);

		String filePath = String.format("%s/%s", directoryPath, "cyvifen_plan.json");

		writeFile(filePath, reportJson);

		log.debug("Completed to construct cyvifen report for the the image {}", request.getImage());
	}

	/**
	 * Creates or truncates the file and writes the whole string, so each report update replaces
	 * the previous content in full; try-with-resources closes the stream.
	 */
	private void writeFile(String path, String reportJson) throws FileNotFoundException {
		File file = new File(path);

		try (PrintStream out = new PrintStream(new FileOutputStream(file))) {
			out.print(reportJson);
		}
	}

	/**
	 * Runs one patching job to completion on the calling thread and stores the outcome in the
	 * shared report; it needs the reference to already hold a report, as patchImage ensures.
	 */
	public void executeScript(CopaceticRequest request, String patchImageStatusId, String directoryPath,AtomicReference<CopaceticAuditReport> copaceticAuditReportReference) throws Exception {
		
		log.debug("Starting to execute the script {}", patchImageStatusId);

		try {

			String[] scriptArguments = getScriptArguments(request, patchImageStatusId, directoryPath);

			createCyvifenReport(request, directoryPath);

			// The script path is resolved against the process working directory, not the
			// classpath.
			File file = new File("scripts/copacetic_cyvifen.sh");

			String absolutePath = file.getAbsolutePath();

			ProcessBuilder processBuilder = new ProcessBuilder();

			processBuilder.command().add("sh");
			processBuilder.command().add(absolutePath);
			processBuilder.command().addAll(Arrays.asList(scriptArguments));
			// The script's stderr goes straight to this application's stderr, so only stdout ends
			// up in the patch summary.
			processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

			Process process = processBuilder.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder logBuilder = new StringBuilder();
			String line = null;

			// Stdout is drained fully before waitFor; waiting first could leave the script blocked
			// on a full output pipe.
			while ((line = reader.readLine()) != null) {
				logBuilder.append(line).append(System.lineSeparator());
			}
			reader.close();

			int exitCode = process.waitFor();

			CopaceticResponse copaceticResponse = new CopaceticResponse();

			String copaErrorLog = String.format("%s/%s", directoryPath, "copa_error.log");

			File copaErrorFile = new File(copaErrorLog);

			// A zero exit code alone is not enough: any copa_error.log in the job folder marks the
			// job failed.
			if (exitCode == 0 && !copaErrorFile.exists()) {

				copaceticResponse.setStatus("success");
				String patchedImage = String.format("%s-patched", request.getImage());
				copaceticResponse.setPatchedImage(patchedImage);
				copaceticResponse.setPatchSummary(logBuilder.toString());
				copaceticResponse.setMessage("Image successfully patched.");

			} else {
				logBuilder.append("Patching failed").append(System.lineSeparator());

				// An absent or unreadable error file gives an empty string, so a non-zero exit
				// without the file still yields the generic message.
				String errorContent = getOutputFileContent(directoryPath, "copa_error.log");

				if (StringUtils.hasText(errorContent)) {

					logBuilder.append(errorContent);
				}

				copaceticResponse.setPatchSummary(logBuilder.toString());
				copaceticResponse.setMessage(StringUtils.hasText(errorContent) ? errorContent : "Patching failed");
				copaceticResponse.setStatus("failed");

			}

			// Updates the same object patchImage stored, so the id and creation time from the
			// first write are kept.
			CopaceticAuditReport copaceticAuditReport = copaceticAuditReportReference.get();

			String copaceticResponseString = objectMapper.writeValueAsString(copaceticResponse);

			copaceticAuditReport.setResponse(copaceticResponseString);
			copaceticAuditReport.setStatus(copaceticResponse.getStatus());

			String reportJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(copaceticAuditReport);

			// The same report path that patchImage wrote, rebuilt from the folder and id.
			String filePath = String.format("%s/%s.json", directoryPath, patchImageStatusId);

			writeFile(filePath, reportJson);

			log.debug("Completed to execute the script {}", patchImageStatusId);

		} catch (Exception e) {
			log.error("Error while executing script, Exception : ", e);
			// Rethrown so the async wrapper in patchImage records the failure in the report file.
			throw e;
		}
	}

	/**
	 * Reads a file in the job folder as a string in the platform default charset; any exception,
	 * and even an OutOfMemoryError from a very large file, is logged and turned into an empty
	 * string.
	 */
	public String getOutputFileContent(String directoryPath, String reportOutputFile) {

		String filePath = String.format("%s/%s", directoryPath, reportOutputFile);

		try {

			return new String(Files.readAllBytes(Paths.get(filePath)));

		} catch (Exception | OutOfMemoryError ex) {
			log.warn("Unable to extract output from {} , due to {}", filePath, ex.getMessage());
		}
		return "";
	}

}
