package kd.pmgt.pmbs.business.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 项目报表导出
 */
public class ProRplExportHelper {
    /**
     * Writes the rows of the tree grid to an .xlsx file: the title names the sheet, the heads fill the
     * first row and each entry one row after it. A reference shows its name and a number stays a
     * number. The file is saved as a temporary file and handed to the view to download.
     */
    public static void exportExcel(IFormView view, String title, String[] columnKeys, String[] heads) {
        DynamicObjectCollection entries = view.getModel().getEntryEntity("treeentryentity");
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(title);
            Row headRow = sheet.createRow(0);
            for (int i = 0; i < heads.length; i++) {
                headRow.createCell(i).setCellValue(heads[i]);
            }
            for (int r = 0; r < entries.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columnKeys.length; c++) {
                    Object value = entries.get(r).get(columnKeys[c]);
                    Cell cell = row.createCell(c);
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof DynamicObject) {
                        cell.setCellValue(((DynamicObject) value).getString("name"));
                    } else if (value != null) {
                        cell.setCellValue(value.toString());
                    }
                }
            }
            File file = File.createTempFile(title, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            view.download(file.toURI().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
