/*
 * Packs a report file and a generated device-info file into an archive beside the report, then
 * posts it as multipart/form-data with a timestamp and a CRC32 checker derived from it. Success
 * means the first response line is "0". The info file is removed once zipped, and the archive is
 * removed after every upload attempt.
 */
package com.cmcm.style.video.util;

import android.os.Build;

import com.cmcm.style.video.AppInfo;
import com.cmcm.style.video.StyleApplication;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

public class ReportUploader {

    public static boolean uploadReport(String fileName, File reportFile) {
        boolean ok = false;

        File archiveFile = buildReportArchive(fileName, reportFile);

        // buildReportArchive gives null when the report is missing or when writing or zipping
        // fails, so nothing is sent.
        if (archiveFile == null || !archiveFile.isFile()) {
            return false;
        }
        long timestamp = System.currentTimeMillis() / 1000;
        // The checker is the CRC32 of the seconds value's decimal digits followed by a fixed
        // suffix; the same timestamp is sent alongside it as its own field.
        long checker = computeCrc(timestamp + "CHECKER_SALT_PLACEHOLDER");
        
        try {
            // The boundary must match the one declared in the Content-Type header and must open
            // every part.
            String Boundary = "CWJ_Backmaster";
            String LINEND = "\r\n";
            String MULTIPART_FROM_DATA = "multipart/form-data";
            String PREFIX = "--";

            URL uri = new URL("http://reports.example/uploadsample");
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; boundary="
                    + Boundary);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322;");

            // All headers are set before this line, since opening the output stream starts the
            // request.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Two text fields, each laid out as --boundary, CRLF, disposition header, blank line,
            // value, CRLF.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX).append(Boundary).append(LINEND);
            sb.append(String.format("Content-Disposition: form-data; name=\"%s\"", "timestamp"));
            sb.append(String.format("\r\n\r\n%s\r\n", timestamp));
            sb.append(PREFIX).append(Boundary).append(LINEND);
            sb.append(String.format("Content-Disposition: form-data; name=\"%s\"", "checker"));
            sb.append(String.format("\r\n\r\n%s\r\n", checker));
            dos.writeBytes(sb.toString());
            dos.flush();

            sb = new StringBuilder();
            sb.append(PREFIX).append(Boundary).append(LINEND);
            // The server sees fileName as the upload's file name, which is also the archive's name
            // on disk.
            sb.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
                    "file", fileName));
            sb.append(String.format("Content-Type: %s\r\n", "application/octet-stream"));
            sb.append(LINEND);
            dos.writeBytes(sb.toString());
            dos.flush();

            try (InputStream is = new FileInputStream(archiveFile)) {
                int length = 1024;
                byte[] bytes = new byte[length];
                int read;
                while ((read = is.read(bytes, 0, length)) > 0) {
                    dos.write(bytes, 0, read);
                    dos.flush();
                }
            }

            sb = new StringBuilder();
            sb.append(LINEND);
            // A trailing -- after the boundary closes the multipart body.
            sb.append(PREFIX).append(Boundary).append(PREFIX).append(LINEND).append(LINEND);
            dos.writeBytes(sb.toString());
            dos.flush();

            dos.writeBytes("");
            dos.flush();
            dos.close();

            DataInputStream dis = new DataInputStream(conn.getInputStream());
            String line = dis.readLine();
            // A null line, any other text, or an exception all leave ok false.
            if (line != null && line.trim().equals("0")) {
                ok = true;
            } else {
                ok = false;
            }
            dis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after exceptions too, since the catch only logs.
        archiveFile.delete();
        return ok;
    }

    private static File buildReportArchive(String fileName, File reportFile) {
        if (reportFile == null || !reportFile.exists()) {
            return null;
        }

        // Any older archive or info file in the report's directory is removed first, so each run
        // starts from fresh files.
        File archiveFile = new File(reportFile.getParent() + "/" + fileName);
        archiveFile.delete();

        File infoFile = new File(reportFile.getParent() + "/" + "other_info.txt");
        infoFile.delete();

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(infoFile));
            // Writes one CRLF-terminated key = value line per fact. The ID and date sit in an
            // inner try, so a failure there keeps the earlier lines.
            bw.write("appVerCode = " + AppInfo.getVersionCode(StyleApplication.getInstance()) + "\r\n");
            bw.write("channelCode = " + AppInfo.getChannel() + "\r\n");
            bw.write("androidOsVer = " + Build.VERSION.RELEASE + "\r\n");
            bw.write("phoneModle = " + Build.MODEL + "\r\n");
            try {
                bw.write("uuid = " + DeviceInfo.getAndroidId() + "\r\n");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                bw.write("date = " + sdf.format(new Date()) + "\r\n");
            } catch (Exception e) {
            }
            bw.close();

            File[] reportFiles = { reportFile, infoFile };
            // The info file is deleted whether zipping succeeds or not; a failed zip sets the
            // archive to null.
            boolean ok = ZipUtil.zipFiles(reportFiles, archiveFile);
            infoFile.delete();
            if (!ok) {
                archiveFile = null;
            }
        } catch (Exception e) {
            // surpress exception
            infoFile.delete();
            archiveFile = null;
        }

        return archiveFile;
    }

    /**
     * Computes CRC32 over the string's bytes in the default charset; the unsigned result, 0 to
     * 2^32 - 1, is held in a long.
     */
    private static long computeCrc(String str){
        CRC32 crc=new CRC32();   
        crc.update(str.getBytes());   
        return crc.getValue();   
    }
}
