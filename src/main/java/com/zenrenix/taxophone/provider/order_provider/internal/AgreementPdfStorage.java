package com.zenrenix.taxophone.provider.order_provider.internal;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.log.AppLogger;

import app.util3.DisplayUtils;

/**
 * Вспомогательный класс для сохранения соглашения в формате PDF и отрисовки его в
 * Bitmap
 */
public abstract class AgreementPdfStorage {

	/**
	 * The file sits under the app cache directory, which the system may clear, so it can disappear
	 * between saving and rendering.
	 */
	private static final String OFFER_DIRECTORY = "offer";
	private static final String PDF_FILENAME = "agreement.pdf";
	/**
	 * Height-to-width ratio of the preview bitmap; for example, a screen width of 1080 gives a
	 * height of 1350.
	 */
	private static final float SCALE = 1.25f;

	/**
	 * Сохраняет данный Base-64 представление PDF файла соглашения в файл
	 */
	public static boolean saveBase64Agreement(String base64Agreement) {
		// Null or empty input writes nothing and returns false, and any previously saved file
		// stays in place.
		if (base64Agreement != null && !base64Agreement.isEmpty()) {
			// Base64.decode throws IllegalArgumentException on malformed input; it is not caught
			// here, so it reaches the caller.
			byte[] bytesAgreement = Base64.decode(base64Agreement, Base64.DEFAULT);
			return writeAgreementFile(bytesAgreement);
		}
		return false;
	}

	/**
	 * Удаляет PDF файл с соглашением
	 */
	public static void deleteAgreement() {
		File dir = getAgreementDirectory();
		File file = new File(dir, PDF_FILENAME);
		if (file.exists()) {
			// The file goes first, because File.delete fails on a non-empty directory, so the
			// directory is removed only once it is empty.
			file.delete();
		}

		if (dir.exists()) {
			dir.delete();
		}
	}

	/**
	 * Отрисовывает первую страницу PDF файла с соглашением в Bitmap
	 */
	public static Bitmap renderAgreementPreview() {
		// Stays null when the file is missing or unreadable; every exception in the try block is
		// logged and yields null.
		Bitmap result = null;
		File dir = getAgreementDirectory();
		File agreementFile = new File(dir, PDF_FILENAME);

		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = ParcelFileDescriptor.open(
					agreementFile, ParcelFileDescriptor.MODE_READ_ONLY);
			final PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
			final PdfRenderer.Page page = pdfRenderer.openPage(0);
			int width = DisplayUtils.getScreenWidth();
			// The cast truncates; for example, a width of 1081 gives 1351.25, which becomes 1351.
			int height = (int) (width * SCALE);
			// ARGB_8888 uses 4 bytes per pixel; page rendering accepts only this config.
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// With a null clip and null transform, the page is stretched to fill the whole bitmap.
			page.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		} catch (Exception e) {
			result = null;
			AppLogger.getInstance().logException(e);
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (Exception e) {
					AppLogger.getInstance().logException(e);
				}
			}
		}

		return result;
	}

	/**
	 * Возвращает путь к PDF файлу соглашения через Uri
	 */
	public static String getAgreementUri() {
		File dir = getAgreementDirectory();
		File file = new File(dir, PDF_FILENAME);
		// Builds a file: URI even when the file does not exist.
		return file.toURI().toString();
	}

	/**
	 * Whether the saved agreement PDF file is in place. There is one file per app (not one per
	 * phone), so the phone the caller passes does not choose the file.
	 */
	public static boolean isAvailable(String phone) {
		return new File(getAgreementDirectory(), PDF_FILENAME).exists();
	}

	private static File getAgreementDirectory() {
		File cache = TaxophoneApplication.instance().getCacheDir();
		return new File(cache, OFFER_DIRECTORY);
	}

	private static boolean writeAgreementFile(byte[] pdfData) {
		File dir = getAgreementDirectory();
		// If the directory cannot be created, nothing is written and the caller gets false.
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if (!created) {
				return false;
			}
		}

		File file = new File(dir, PDF_FILENAME);
		// If the old file cannot be deleted, it is kept unchanged and the method returns false.
		if (file.exists()) {
			boolean deleted = file.delete();
			if (!deleted) {
				return false;
			}
		}

		FileOutputStream fileOutputStream = null;
		try {
			// false opens the stream in overwrite mode, not append mode.
			fileOutputStream = new FileOutputStream(file, false);
			fileOutputStream.write(pdfData);
			fileOutputStream.flush();
			return true;
		} catch (Exception e) {
			AppLogger.getInstance().logException(e);
			return false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					AppLogger.getInstance().logException(e);
				}
			}
		}
	}
}
