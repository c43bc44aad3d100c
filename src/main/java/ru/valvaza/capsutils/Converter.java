package ru.valvaza.capsutils;

import java.net.MalformedURLException;
import java.net.URL;

public class Converter {
    public enum EPaddingPosition{
        PADDING_RIGHT
    }

    /**
     * Упаковка строки шестнадцатеричных цифр в BCD, две цифры на байт: "201231" -> {0x20, 0x12, 0x31}.
     * Строка нечётной длины дополняется '0' с указанной стороны.
     */
    static public byte[] strToBcd(String str, EPaddingPosition position){
        if (str.length() % 2 != 0){
            str = position == EPaddingPosition.PADDING_RIGHT ? str + "0" : "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++){
            bcd[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4) | Character.digit(str.charAt(2 * i + 1), 16));
        }
        return bcd;
    }

    /**
     * Обратное к strToBcd: каждый байт даёт две цифры, {0x20, 0x12} -> "2012".
     */
    static public String bcdToStr(byte[] bcd){
        StringBuilder sb = new StringBuilder();
        for (byte b : bcd){
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Каждый байт становится символом с тем же кодом (0..255).
     */
    static public char[] byteArrToCharArr(byte[] arr){
        char[] res = new char[arr.length];
        for (int i = 0; i < arr.length; i++){
            res[i] = (char) (arr[i] & 0xFF);
        }
        return res;
    }

    /**
     * Корень адреса для Retrofit: "http://host:8080/api/p03" -> "http://host:8080/".
     */
    static public String getBaseUrl(String url) throws MalformedURLException {
        URL u = new URL(url);
        return u.getProtocol() + "://" + u.getAuthority() + "/";
    }
}
