/*
 * Parses a font markup tag of the form "(#F name size)text(#F)" and styles the tagged text. parse
 * must run before apply and length, because it does three things: it cuts out the text, stores the
 * font name, builds the size provider from the parameters, and records the parameter length that
 * length adds back. apply then lays a font span and, when a size was given, an absolute size span.
 * Each span runs from the start offset to the builder's end.
 */
package app.markup;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.crypto.DimenProvider;
import app.ui2.FontLoader;
import com.quaridor.ccmd.ui.UiComponent;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import org.jetbrains.annotations.NotNull;

/**
 * Markup tag that applies a typeface and/or an absolute text size, read from the
 * parameters after the opening tag, to the tagged text.
 */
public final class FontTag 
        extends MarkupSpan 
{

    /**
     * Full-match pattern that accepts any parameter containing at least one digit; such a
     * parameter is taken as a size, and any other as a font name.
     */
    private final Regex digitPattern;
    /**
     * Length of the parameter text between "(#F " and the first ")", for example 9 for "Roboto
     * 12"; it stays 0 when there are no parameters.
     */
    private int contentLength;
    /**
     * Created by parse only when a size parameter was found; apply skips the size span while it is
     * null.
     */
    private DimenProvider sizer;
    private String fontName;


    

    public FontTag() 
    {
        super("(#F ", "(#F)");

        this.digitPattern = new Regex("(.)*(\\d)(.)*");
    }



    

    private final void applyFont(int start, SpannableStringBuilder builder) 
    {
        

        try 
        {
            // The upper-cased font name is the cache key. When it has no entry, the
            // OPENSANS-REGULAR typeface is used; if that is missing too, the null check throws and
            // the catch leaves the text without a font span.
            Map fontCache = FontLoader.fontCache;
            // default typeface when the requested font is not cached
            Typeface TYPE = (Typeface) fontCache.get("OPENSANS-REGULAR");
            String upper = fontName.toUpperCase();
            
            if (fontCache.get(upper) == null) {} 
            else {
                upper = fontName.toUpperCase();
                TYPE = (Typeface) fontCache.get(upper);
            }
            Intrinsics.checkNotNull(TYPE);
            builder.setSpan(new FontSpan(TYPE), start, builder.length(), 33);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    private final void applySize(int start, SpannableStringBuilder builder) 
    {
        
        int point;

        try 
        {
            // The default of 100 is used unless the component data carries a non-empty "width". A
            // width that is not an integer makes parseInt throw, and the catch then adds no size
            // span.
            point = 100;
            
            if (getData() == null) {} 
            else {
                    UiComponent data= getData();
                    Intrinsics.checkNotNull(data);
                    
                    if (TextUtils.isEmpty(data.getDataString("width"))) {} 
                    else {
                            UiComponent properties = this.getData();
                            Intrinsics.checkNotNull(properties);
                            String width = properties.getDataString("width");
                            Intrinsics.checkNotNullExpressionValue(width, "getDataString(...)");
                            point = Integer.parseInt(width);
                    }
            }

            DimenProvider sizer = this.sizer;
            Intrinsics.checkNotNull(sizer);
            // The value the sizer returns for this point value goes to AbsoluteSizeSpan, which
            // reads it as pixels.
            int value = sizer.scale(point);
            
            builder.setSpan(new AbsoluteSizeSpan(value), start, builder.length(), 33);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    @Override
    public void apply(int start, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");

        
        if (!TextUtils.isEmpty(this.fontName)) {
            this.applyFont(start, builder);
        }

        
        if (this.sizer == null) {} 
        else {
            this.applySize(start, builder);
        }
    }

    @Override
    @NotNull
    public String parse(@NotNull String input) 
    {
        Intrinsics.checkNotNullParameter(input, "input");

        int startIndex = StringsKt.indexOf(input, this.openTag(), 0, true);
        int endIndex = StringsKt.lastIndexOf(input, this.closeTag(), input.length(), true);

        int startTag =
                StringsKt.indexOf(
                   input, ")", 0, true);

        



        // Example: for "(#F Roboto 12)hello(#F)" the first ")" is at 13 and the last "(#F)" is at
        // 19, so the text is "hello". With no closing tag the text is empty.
        int contentStart2 = startTag + 1;

        int contentEnd2 = endIndex;

        this.setContent(contentEnd2 == -1 ? "" : input.substring(contentStart2, contentEnd2));

        



        Pair parsedRange = this.findRange(this.content());
        

            // When findRange reports two equal positive values and the cut text holds a closing
            // tag before any opening tag, the text is cut again. This time it ends at the first
            // closing tag in the input instead of the last.
            if( ((Number)parsedRange.getFirst()).intValue() == ((Number)parsedRange.getSecond()).intValue()  && ((Number)parsedRange.getFirst()).intValue() > 0)
            {           
                        int startIndex2 = StringsKt.indexOf(content(), openTag(), 0, true);
                        int startTag2 =
                                StringsKt.indexOf(content(), closeTag(), 0, true);


                        if(startIndex2 > startTag2)
                        {
                                int contentEnd1 = StringsKt.indexOf(input, closeTag(), 0, true);
                                this.setContent(contentEnd1 == -1 ? "" : input.substring(contentStart2, contentEnd1));
                        }
            }
        





        String tag = input.substring(startIndex + this.openTag().length(), startTag);
        Intrinsics.checkNotNullExpressionValue(tag, "this as java.lang.String…ing(startIndex, endIndex)");
        if (TextUtils.isEmpty(tag)) {} 
        else {
                this.contentLength = tag.length();
        }

        // Tag parameters: font name and/or size, separated by whitespace

        String data =
                StringsKt.trim((CharSequence) tag)
                        .toString();
        Regex regex = new Regex("\\s");
        

        // Splitting on single whitespace characters leaves empty items between repeated spaces;
        // only the empty items at the end are removed below.
        List parts = regex.split((CharSequence)data, 0);

        // drop trailing empty parameters
        List props = CollectionsKt.emptyList();
        if (!parts.isEmpty()) {
            ListIterator iterator = parts.listIterator(parts.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    props = CollectionsKt.take((Iterable) parts, iterator.nextIndex() + 1);
                    break;
                }
            }
        }


        Collection trimmedProps = (Collection) props;
        
        String[] params = (String[])trimmedProps.toArray(new String[0]);
              

        String size = "";
        
        // Only the first two parameters are read. The second overrides whichever of font name or
        // size it matches, and any further ones are ignored.
        if ((params.length == 0 ? 1 : 0) != 0) {} 
        else {
                String fontOrSize =  StringsKt.trim((CharSequence) ArraysKt.first(params)).toString();
                
                if (!this.digitPattern.matches(fontOrSize)) {
                    this.fontName = fontOrSize;
                } else {
                    size = fontOrSize;
                }
            
                if (params.length <= 1) {} 
                else {
                        fontOrSize = StringsKt.trim((CharSequence) params[1]).toString();
                        
                        
                        if (this.digitPattern.matches(fontOrSize)) {
                            size = fontOrSize;
                        } else {
                                this.fontName = fontOrSize;
                        }
                }
        }


        

        // In the example, "12" becomes the DimenProvider and "Roboto" becomes the font name.
        if (size.length() > 0) {

            this.sizer = new DimenProvider(size);
        }

        return this.content();
    }

    @Override
    public int length() {
        // The trailing 1 counts the ")" that closes the parameters; for the example, 4 + 5 + 4 + 9
        // + 1 gives 23, the full input length.
        int sizeTotal = this.openTag().length() + this.content().length() + this.closeTag().length();
        return sizeTotal + this.contentLength + 1;
    }

    @Override
    @NotNull
    public MarkupSpan copy() {
        return (MarkupSpan)(new FontTag());
    }
}
