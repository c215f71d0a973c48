/*
 * Builds a one-sheet .xls vehicle log with Apache POI from a vehicle JSON object and a JSON array
 * of trips, writes it under the external storage root and offers it in a share chooser.
 * saveExcelXLS is the entry point: it takes named styles from createStyleTable, which starts each
 * bordered style from createBorderedStyle. It lays out fixed header blocks in rows 0 to 10, then
 * one row per trip from row 11, then two summary rows whose formulas point back at the trip rows.
 * Writing happens only after the permission check passes and the media is mounted.
 */
package com.miletec.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripToExcelUtils {
    /**
     * Returns a new style with thin black borders on all four sides; callers then set alignment
     * and font on it, so every call must create its own style rather than reuse one.
     */
    private static CellStyle createBorderedStyle(Workbook wb) {
        CellStyle style = wb.createCellStyle();
        style.setBorderRight(CellStyle.BORDER_THIN);
        style.setRightBorderColor(IndexedColors.BLACK.getIndex());
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setTopBorderColor(IndexedColors.BLACK.getIndex());
        return style;
    }

    /**
     * Styles are keyed by name for saveExcelXLS to look up, and a key not put here makes get
     * return null. POI styles belong to the workbook they were made in, so this table serves only
     * that workbook.
     */
    private static Map<String, CellStyle> createStyleTable(Workbook workbook) {
        Map<String, CellStyle> styles = new HashMap<>();
        CellStyle style;
        Font font;

        workbook.createDataFormat();

        font = workbook.createFont();
        font.setFontHeightInPoints((short) 10);
        style = createBorderedStyle(workbook);
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        style.setFont(font);
        style.setWrapText(true);
        styles.put("default", style);

        font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        style = createBorderedStyle(workbook);
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        style.setFont(font);
        styles.put("head_default", style);

        font = workbook.createFont();
        font.setFontHeightInPoints((short) 18);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        style = createBorderedStyle(workbook);
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        style.setFont(font);
        styles.put("head_title", style);

        font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        style = createBorderedStyle(workbook);
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        style.setFont(font);
        // Custom format showing a ratio with one decimal place, so 0.8 displays as 80.0%.
        style.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
        styles.put("percentage", style);


        // Made with plain createCellStyle instead of createBorderedStyle, so section titles have
        // no border.
        style = workbook.createCellStyle();
        font = workbook.createFont();
        font.setFontHeightInPoints((short) 12);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        style.setAlignment(CellStyle.ALIGN_LEFT);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        style.setFont(font);
        style.setWrapText(true);
        styles.put("title", style);

        style = workbook.createCellStyle();
        style.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(CellStyle.BIG_SPOTS);
        styles.put("background_gray", style);

        return styles;
    }

    /**
     * sdate and edate go into both the period cell and the file name, and userName fills every
     * trip row. vehicle supplies "vpname" and "name", and each trip supplies "startdate",
     * "groupname", "sdst" and "dist". A null vehicle or travelList throws before anything is
     * written.
     */
    public static void saveExcelXLS(String userName, String companyName, JSONObject vehicle, String sdate, String edate, JSONArray travelList, Activity activity) {
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        // Applies to every row that is not given its own height.
        sheet.setDefaultRowHeightInPoints((short) 22);

        Map<String, CellStyle> styles = createStyleTable(wb);
        CellStyle defaultStyle = styles.get("default");


        // Entries sit at their column index; blank entries fill cells that the merges below cover,
        // so values must stay aligned with those merge ranges.
        String[] header0 = new String[]{"과세기간", "",
                String.format("%s ~ %s", sdate, edate), "",
                "업무용승용차 운행기록부", "", "",
                "상호명", companyName};
        String[] header1 = new String[]{"", "", "", "",
                "", "", "",
                "사업자등록번호", "미설정"};

        Row headRow0 = sheet.createRow(0);
        Row headRow1 = sheet.createRow(1);

        for (int i = 0; i < header0.length; i++) {
            Cell cell = headRow0.createCell(i);
            cell.setCellValue(header0[i]);
            // Index 4 is the first cell of the merge over columns 4 to 6 in rows 0 and 1, so only
            // it gets the large bold title style.
            if (i == 4) {
                cell.setCellStyle(styles.get("head_title"));
            } else {
                cell.setCellStyle(styles.get("head_default"));
            }

        }
        for (int i = 0; i < header1.length; i++) {
            Cell cell = headRow1.createCell(i);
            cell.setCellValue(header1[i]);
            cell.setCellStyle(styles.get("head_default"));
        }

        // Only columns 0 to 6 merge down over rows 0 and 1; columns 7 and 8 keep separate cells so
        // the label and value pairs in both rows stay distinct.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 2, 3));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 4, 6));

        sheet.createRow(2);
        Row defaultCarTitleRow = sheet.createRow(3);
        Cell titleCell1 = defaultCarTitleRow.createCell(0);
        titleCell1.setCellValue("기본정보");
        titleCell1.setCellStyle(styles.get("title"));
        // Cells hidden inside a merge are still created and styled, because a merged area's
        // borders come from each underlying cell.
        defaultCarTitleRow.createCell(1).setCellStyle(styles.get("title"));
        sheet.addMergedRegion(new CellRangeAddress(3, 3, 0, 1));

        Row defaultCarHeadRow = sheet.createRow(4);
        Cell headerCell0 = defaultCarHeadRow.createCell(0);
        headerCell0.setCellValue("차종");
        headerCell0.setCellStyle(defaultStyle);
        defaultCarHeadRow.createCell(1).setCellStyle(defaultStyle);
        Cell headerCell2 = defaultCarHeadRow.createCell(2);
        headerCell2.setCellValue("자동차 등록 번호");
        headerCell2.setCellStyle(defaultStyle);
        defaultCarHeadRow.createCell(3).setCellStyle(defaultStyle);

        //액셀 셀 병합하기 실행


        //----------merge
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 0, 1));
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 2, 3));

        Row defaultCarDataRow = sheet.createRow(5);
        Cell dataCell0 = defaultCarDataRow.createCell(0);
        dataCell0.setCellValue(vehicle.optString("vpname"));
        dataCell0.setCellStyle(defaultStyle);
        defaultCarDataRow.createCell(1).setCellStyle(defaultStyle);
        Cell dataCell2 = defaultCarDataRow.createCell(2);
        dataCell2.setCellValue(vehicle.optString("name"));
        dataCell2.setCellStyle(defaultStyle);
        defaultCarDataRow.createCell(3).setCellStyle(defaultStyle);
        sheet.addMergedRegion(new CellRangeAddress(5, 5, 0, 1));
        sheet.addMergedRegion(new CellRangeAddress(5, 5, 2, 3));

        //블렁크 한줄 생성
        sheet.createRow(6);

        //업무용비율계산
        Row uCarCalRow = sheet.createRow(7);
        Cell titleCell2 = uCarCalRow.createCell(0);
        titleCell2.setCellValue("업무용 사용비율 계산");
        titleCell2.setCellStyle(styles.get("title"));
        uCarCalRow.createCell(1).setCellStyle(styles.get("title"));
        sheet.addMergedRegion(new CellRangeAddress(7, 7, 0, 1));

        // Three rows form a nested header: row 8 holds the top groups, row 9 the sub-columns, and
        // row 10 splits the business-distance column in two. The "\n" labels break onto two lines
        // because the default style wraps text.
        String[] uCarHead1 = new String[]{"사용일자(요일)", "사용자", "",
                "운행내역", "", "",
                "", "", ""};
        String[] uCarHead2 = new String[]{"", "부서", "성명",
                "주행전\n계기판의 거리(km)", "주행후\n계기판의 거리(km)", "주행거리(km)",
                "업무용 사용거리", "", "비고"};
        String[] uCarHead3 = new String[]{"", "","","","","",
                "출퇴근용(km)", "일반업무용(km)", ""};



        Row uCarHeadRow1 = sheet.createRow(8);
        for (int i = 0; i < uCarHead1.length; i++) {
            Cell cell = uCarHeadRow1.createCell(i);
            cell.setCellValue(uCarHead1[i]);
            cell.setCellStyle(defaultStyle);
        }
        Row uCarHeadRow2 = sheet.createRow(9);
        for (int i = 0; i < uCarHead2.length; i++) {
            Cell cell = uCarHeadRow2.createCell(i);
            cell.setCellValue(uCarHead2[i]);
            cell.setCellStyle(defaultStyle);
        }
        Row uCarHeadRow3 = sheet.createRow(10);
        for (int i = 0; i < uCarHead3.length; i++) {
            Cell cell = uCarHeadRow3.createCell(i);
            cell.setCellValue(uCarHead3[i]);
            cell.setCellStyle(defaultStyle);
        }

        // 각 컬럼 너비 변경하기
        int[] colWidths = new int[]{3000, 3000, 3200, 3800, 3800, 3600, 3600, 3600, 5000};
        for (int i = 0; i < colWidths.length; i++) {
            sheet.setColumnWidth(i, colWidths[i]);
        }


        // Labels with nothing below them are merged down to row 10 (column 0 from row 8) so they
        // fill the header height. Only columns 6 and 7 stay split in row 10 for their two
        // sub-labels.
        sheet.addMergedRegion(new CellRangeAddress(8, 10, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 1, 1));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 2, 2));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 3, 3));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 4, 4));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 5, 5));
        sheet.addMergedRegion(new CellRangeAddress(9, 10, 8, 8));
        sheet.addMergedRegion(new CellRangeAddress(8, 8, 1, 2));
        sheet.addMergedRegion(new CellRangeAddress(8, 8, 3, 8));
        sheet.addMergedRegion(new CellRangeAddress(9, 9, 6, 7));

        // Index of the last header row; it is incremented before each trip row is made, so the
        // first trip lands on row 11.
        int dataCellNum = 10;


        for (int i = 0; i < travelList.length(); i++) {
            // optJSONObject returns null for an element that is not an object, and the optString
            // calls below then throw.
            JSONObject trip = travelList.optJSONObject(i);
            dataCellNum++;

            Row dataRow1 = sheet.createRow(dataCellNum);
            // Trip cells get no style, so unlike the header cells they have no borders or
            // wrapping.
            dataRow1.createCell(0).setCellValue(trip.optString("startdate")); //사용일시(요일)
            dataRow1.createCell(1).setCellValue(trip.optString("groupname", " ")); //부서
            dataRow1.createCell(2).setCellValue(userName); //성명
            // optDouble gives NaN for a missing key, and NaN carries into the sums. Example: sdst
            // 12345000 and dist 42000 give 12345.0 start, 12387.0 end and 42.0 distance; column 6
            // is always 0, so the whole distance counts under column 7.
            dataRow1.createCell(3).setCellValue(trip.optDouble("sdst") / 1000f); //운행내역 운행기록부
            dataRow1.createCell(4).setCellValue((trip.optDouble("sdst") / 1000f) + (trip.optDouble("dist") / 1000f)); //운행내역 운행기록부
            dataRow1.createCell(5).setCellValue(trip.optDouble("dist") / 1000f); //운행내역 운행거리(km)
            dataRow1.createCell(6).setCellValue(0); //업무용 사용거리 출퇴근용
            dataRow1.createCell(7).setCellValue(trip.optDouble("dist") / 1000f); //업무용 사용거리 일반업무용
            dataRow1.createCell(8).setCellValue(""); //비고

        }

        // After the loop dataCellNum is the last trip row, or 10 with no trips. With 3 trips they
        // fill rows 11 to 13, the label row is 14 and the totals row 15.
        dataCellNum++;

        Row lastRow = sheet.createRow(dataCellNum);

        Cell lastRowCell0 = lastRow.createCell(0);
        lastRowCell0.setCellStyle(defaultStyle);
        Cell lastRowCell1 = lastRow.createCell(3);
        lastRowCell1.setCellValue("과세기간 총주행거리(km)");
        lastRowCell1.setCellStyle(defaultStyle);
        Cell lastRowCell2 = lastRow.createCell(6);
        lastRowCell2.setCellValue("과세기간 업무용 사용거리(km)");
        lastRowCell2.setCellStyle(defaultStyle);
        Cell lastRowCell3 = lastRow.createCell(8);
        lastRowCell3.setCellValue("업무용 사용비율");
        lastRowCell3.setCellStyle(defaultStyle);

        sheet.addMergedRegion(new CellRangeAddress(dataCellNum, dataCellNum + 1, 0, 2));
        sheet.addMergedRegion(new CellRangeAddress(dataCellNum, dataCellNum, 3, 5));
        sheet.addMergedRegion(new CellRangeAddress(dataCellNum, dataCellNum, 6, 7));

        Row lastRow2 = sheet.createRow(dataCellNum+1);
        lastRow2.createCell(0).setCellStyle(defaultStyle);
        lastRow2.createCell(1).setCellStyle(defaultStyle);
        lastRow2.createCell(2).setCellStyle(defaultStyle);

        Cell lastRowC1 = lastRow2.createCell(3);
        lastRowC1.setCellStyle(defaultStyle);
        // Formula rows are 1-based, so ending at dataCellNum stops at the last trip row: with 3
        // trips this reads SUM(F5:F14), reaching trip rows 11 to 13 by 0-based index. SUM skips
        // text cells. With no trips it reads SUM(F5:F11), which holds only header rows, so the sum
        // is 0.
        lastRowC1.setCellFormula(String.format("SUM(F5:F%d)",dataCellNum));

        lastRow2.createCell(4).setCellStyle(defaultStyle);
        lastRow2.createCell(5).setCellStyle(defaultStyle);

        Cell lastRowC2 = lastRow2.createCell(6);
        lastRowC2.setCellStyle(defaultStyle);
        lastRowC2.setCellFormula(String.format("SUM(H5:H%d)", dataCellNum));

        lastRow2.createCell(7).setCellStyle(defaultStyle);

        Cell lastRow5 = lastRow2.createCell(8);
        lastRow5.setCellStyle(styles.get("percentage"));
        // dataCellNum + 2 is the 1-based number of this totals row, so the ratio divides the
        // business sum by the total sum in the same row, e.g. G16/D16 with 3 trips. With a total
        // of 0 the cell shows a division error.
        lastRow5.setCellFormula(String.format("G%d/D%d", dataCellNum + 2, dataCellNum + 2));


        sheet.addMergedRegion(new CellRangeAddress(dataCellNum + 1, dataCellNum + 1, 3, 5));
        sheet.addMergedRegion(new CellRangeAddress(dataCellNum + 1, dataCellNum + 1, 6, 7));

        // If the helper reports the write permission is not held, the built workbook is dropped
        // and nothing is saved.
        if (!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity, 100)) {
            return;
        }
        // When storage is not mounted nothing is written and no message is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream out = null;
            File xlsFile = new File(Environment.getExternalStorageDirectory() + "/Carcloudvms");

            // mkdir creates one level only and its result is not checked. If it fails, opening the
            // stream throws and the failure is told to the user below.
            if (!xlsFile.exists()) {
                xlsFile.mkdir();
            }


            // FileOutputStream truncates an existing file, so a later export for the same sdate
            // and edate overwrites the earlier one.
            File file = new File(Environment.getExternalStorageDirectory() + "/Carcloudvms/", String.format("국세청운행일지_%s_%s.xls",sdate,edate));


            // Set only after write returns, so a failure while opening or writing leaves it false.
            boolean saved = false;
            try {
                out = new FileOutputStream(file);
                wb.write(out);
                saved = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Close runs even after a failed write; a close error is only printed and does not
                // change saved.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed write is told to the user, and nothing is offered for sharing.
            if (!saved) {
                AppHelper.showSafeToast(activity, file.getAbsolutePath() + "에 저장하지 못했습니다.", 1000);
                return;
            }
            AppHelper.showSafeToast(activity, file.getAbsolutePath() + "에 저장되었습니다.", 1000);





            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        activity, activity.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/excel");
            // setFlags replaces any earlier flags and addFlags then adds write access, so the
            // receiving app gets both grants on the URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(share, "엑셀 내보내기"));
        }
    }


}
