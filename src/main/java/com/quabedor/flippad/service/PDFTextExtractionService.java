/*
 * Extracts the text of each page of a PDF, stores it as a serialized list next to the PDF, then
 * broadcasts that it is done. doWork takes the PDF path from input data and opens the file through
 * the content resolver. It runs PDFBox's text stripper once per page and writes the list to
 * PagesText.srl in the PDF's folder.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFTextExtractionService extends Worker {
    public static final String PDF_TEXT_FILE = "PagesText.srl";
    public static final String MESSAGE = "PDFTextExtractionDone";
    public static final String PDF_PATH = "PDF_path";
    String pdf_path;

    public PDFTextExtractionService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        pdf_path = getInputData().getString(PDF_PATH);

        Log.d("--", "Text extraction start");
        Log.d("--", pdf_path);
        try {
            List<String> textList = new ArrayList<>();
            File file = new File(pdf_path);
            ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");


            PDDocument pdf = PDDocument.load(new FileInputStream(parcelFileDescriptor.getFileDescriptor()));
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                PDFTextStripper stripper = new PDFTextStripper();
                // PDFBox pages are 1-based, so list index i holds page i + 1; a 3-page PDF gives
                // indexes 0 to 2 for pages 1 to 3.
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                textList.add(i, stripper.getText(pdf));
            }

            // Folder of the PDF, where the extracted text is stored
            String filePath = pdf_path.replace(pdf_path.substring(pdf_path.lastIndexOf('/') + 1), "");

            // The folder path keeps its trailing slash, so /files/book/doc.pdf gives
            // /files/book/PagesText.srl. The file holds the serialized ArrayList of page strings.
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(filePath + PDF_TEXT_FILE));
            out.writeObject(textList);
            out.close();
            Log.d("--", "Text extraction done");

            pdf.close();
            // The broadcast carries the PDF path so receivers can tell which document finished.
            publishResults("Done");

        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException is printed and the work still succeeds, without the Done broadcast.
        return Result.success();
    }

    private void publishResults(String status) {
        Intent intent = new Intent("PDFTextExtraction");
        intent.putExtra(MESSAGE, status);
        intent.putExtra(PDF_PATH, pdf_path);
        getApplicationContext().sendBroadcast(intent);
    }
}
