/*
 * Handles messages in which links are written as bracketed segments like [label : url]. It can
 * detect those segments, strip them, or turn each one into a clickable HTML anchor on its own
 * line. It also scans text for sale, off and discount words with an optional percentage. Every
 * method uses the same bracket pattern, which matches a '[' up to the next ']'.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {
    /**
     * Expects one bracketed segment such as [Sale : u]. Splitting on '[' and then ']' leaves 'Sale
     * : u', and splitting on ' : ' gives the anchor text 'Sale' and the href 'u'. Without ' : ',
     * the whole segment is both the text and the href.
     */
    public static CharSequence getHyperLinkData(String anchorLinkData){
        String hyperLinkText=null;
        String []hyperLinkTextArray=anchorLinkData.split("\\[");
        if(hyperLinkTextArray!=null&&hyperLinkTextArray.length>=1){
            hyperLinkTextArray=hyperLinkTextArray[1].split("\\]");
            if(hyperLinkTextArray.length!=0){
                String[] data=hyperLinkTextArray[0].split(" : ");
                if(data!=null&&data.length!=0){

                    hyperLinkText="<a href=\""+data[data.length-1]+"\" >"+data[0]+"</a>";
                    Spanned linkSpannedText= Html.fromHtml(hyperLinkText);
                    return TextUtils.concat(linkSpannedText, "\n");

                }
            }
        }
        return null;
    }

    public void getUrls(String anchorTextWithLink){
        Pattern MY_PATTERN = Pattern.compile("\\[([^\\]]*)\\]");
        Matcher m = MY_PATTERN.matcher(anchorTextWithLink);
        String [] arr=anchorTextWithLink.split(MY_PATTERN.pattern(), -1);
        int i=0;
        StringBuilder stringBuilder=new StringBuilder();
        while (m.find()) {
            String s = m.group(0);
            stringBuilder.append(arr[i]);
            stringBuilder.append(s);
            i++;
        }
        if(i==arr.length-1)stringBuilder.append(arr[i]);
        stringBuilder.toString();
        System.out.print("abc");
    }

    /**
     * An empty pair [] also counts, since the pattern allows empty content.
     */
    public static boolean containsUrl(String anchorLinkText){
        Pattern MY_PATTERN = Pattern.compile("\\[([^\\]]*)\\]");
        Matcher matcher = MY_PATTERN.matcher(anchorLinkText);
        while (matcher.find()) {
           return true;
        }

        return false;
    }
    /**
     * Drops every bracketed segment and keeps the text around it, so 'Hi [a : u] there' becomes
     * 'Hi  there' with both spaces.
     */
    public static String getOnlyMessage(String anchorLinkText){
        Pattern MY_PATTERN = Pattern.compile("\\[([^\\]]*)\\]");
        String [] arr=anchorLinkText.split(MY_PATTERN.pattern());
        StringBuilder stringBuilder=new StringBuilder();

        for(int i=0;i<arr.length;i++){
            stringBuilder.append(arr[i]);
        }

        return stringBuilder.toString();
    }
    public static CharSequence getMessageWithHyperLink(String message) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        Pattern pattern = Pattern.compile("\\[([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(message);
        // The -1 limit keeps a trailing empty piece, so msg holds one more entry than there are
        // matches.
        String[] msg = message.split(pattern.pattern(), -1);
        int i = 0;
        while (matcher.find()) {
            CharSequence data = getHyperLinkData(matcher.group(0));
            // Each link follows the text before it plus a newline, and the link itself ends with a
            // newline.
            stringBuilder.append(msg[i] + "\n");
            if (data != null) stringBuilder.append(data);
            i++;

        }
        // Appends the text after the last segment; for example, 'A[x : u]B' gives msg ['A','B']
        // and the result 'A', newline, link 'x', newline, 'B'.
        if (i == msg.length - 1) {
            stringBuilder.append(msg[i]);
        }
        return stringBuilder;
    }
    /**
     * Returns a two-element list: a Boolean telling whether a sale, off or discount word was found
     * (false by default), and the percentage digits as a String ('-1' when there are none).
     */
    public static ArrayList<Object> getDiscountInfoIfContain(String message){
        ArrayList<Object> discountInfo=new ArrayList<>();
        boolean doesContainDiscount=false;
        discountInfo.add(doesContainDiscount);
        String discount="-1";
        discountInfo.add(discount);

        Pattern pattern = Pattern.compile("(\\b(?:(\\d+?%)*\\s*OFF(\\d+?%)*|(\\d+?%)*\\s*discount(\\d+?%)*|(\\d+?%)*\\s*sale(\\d+?%)*|(\\d+?%)*\\s*discounts(\\d+?%)*)\\b)",Pattern.DOTALL |Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()){
            if(matcher.groupCount()<1)continue;
            String matchedTextWithWhiteSpace=matcher.group(1);
            if(matchedTextWithWhiteSpace==null||matchedTextWithWhiteSpace.equals(""))continue;
            // With whitespace removed, '20% OFF' becomes '20%OFF', and keeping only digits gives
            // '20'; a later match with a percent overwrites an earlier one.
            String matchedText=matchedTextWithWhiteSpace.replaceAll("\\s","");
            if(matchedText.indexOf("%")>-1){
                discountInfo.set(1,matchedText.replaceAll("\\D",""));
            }
            // Keeping only letters turns '20%OFF' into 'OFF', and a trailing 's' is cut so
            // 'discounts' compares as 'discount'. The text is never empty, because every
            // alternative contains a keyword.
            matchedText=matchedText.replaceAll("\\P{L}","");
            if(matchedText.charAt(matchedText.length()-1)=='s'){
                matchedText=matchedText.substring(0,matchedText.length()-1);
            }

            if(matchedText.equalsIgnoreCase("sale")||matchedText.equalsIgnoreCase("discount")||matchedText.equalsIgnoreCase("off")){
                discountInfo.set(0,true);
            }
        }

        return discountInfo;
    }
}
