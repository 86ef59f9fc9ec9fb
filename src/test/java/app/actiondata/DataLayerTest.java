package app.actiondata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import app.crypto.FieldFormat;
import app.markup.MarkupRegistry;

import com.quaridor.ccmd.data.tools.CardRangeValidator;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void valuesAreReadByPathAndKeptByStorageType() {
        AppDataStore store = AppDataStore.getInstance();
        store.putData("Kept", new JsonData("{\"user\":{\"names\":[\"Ann\",\"Bo\"]}}"), "persist");
        store.putData("Gone", new JsonData("{\"a\":\"1\"}"), "no");
        assertEquals("Bo", store.getString("Kept.user.names[1]"));
        store.getCache().clear();
        assertEquals("Bo", store.getString("Kept.user.names.1"));
        assertNull(store.getData("Gone"));
    }

    @Test
    public void sessionValuesExpire() {
        JsonData session = new JsonData();
        session.putObject("live", new JsonData("{\"value\":\"x\",\"expiry\":\"" + (System.currentTimeMillis() + 60000) + "\"}"));
        session.putObject("old", new JsonData("{\"value\":\"y\",\"expiry\":\"1000\"}"));
        AppDataStore.getInstance().putData("Internal_SessionData", session, "no");
        assertEquals("x", AppDataStore.getInstance().getString("SessionData.live"));
        assertEquals("", AppDataStore.getInstance().getString("SessionData.old"));
        assertFalse(AppDataStore.getInstance().getData("Internal_SessionData").has("old"));
    }

    @Test
    public void templatesResolveFromStoredData() {
        AppDataStore.getInstance().putData("UserData", new JsonData("{\"firstName\":\"Ann\"}"), "no");
        assertEquals("Hello Ann!", DataTools.resolveExpression("Hello |~ UserData.firstName ~|!", null));
    }

    @Test
    public void formulasFollowPrecedenceAndParentheses() {
        FormulaEvaluator.initSession();
        assertEquals("7", new FormulaEvaluator("8 - 2 + 1").evaluate());
        assertEquals("9", new FormulaEvaluator("(1 + 2) * 3").evaluate());
        assertEquals("8", new FormulaEvaluator("8 / 2 * 2").evaluate());
        assertEquals("4", new FormulaEvaluator("'abc' stringlength + 1").evaluate());
    }

    @Test
    public void formulasCompareJoinAndCombineConditions() {
        FormulaEvaluator.initSession();
        assertEquals("true", new FormulaEvaluator("3 > 2 && 1 == 1").evaluate());
        assertEquals("false", new FormulaEvaluator("3 < 2 || 1 != 1").evaluate());
        assertEquals("abcd", new FormulaEvaluator("'ab' & 'cd'").evaluate());
        assertEquals("30", new FormulaEvaluator("'2024-03-01' daysbetween '2024-03-31'").evaluate());
        assertEquals("2", new FormulaEvaluator("'2024-01-15' monthsbetween '2024-03-20'").evaluate());
        assertEquals("true", new FormulaEvaluator("'03/31/2024' >= '12/01/2023'").evaluate());
    }

    @Test
    public void datesKeepDayAndMonthAndCountLocalDays() {
        FieldFormat.apply(new JsonData("{\"DayFirst\":{\"type\":\"DATE\",\"format\":\"dd/MM/yyyy\"}}"));
        assertEquals("05/03/2024", new FieldFormat("DayFirst").format("05/03/2024"));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            FormulaEvaluator.initSession();
            // the clocks go forward on 2024-03-10, so that day has 23 hours
            assertEquals("1", new FormulaEvaluator("'2024-03-10' daysbetween '2024-03-11'").evaluate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void largeWholeNumbersKeepTheirValueAndOrder() {
        assertEquals(9007199254740993L, new JsonData("{\"id\":9007199254740993}").getLong("id"));
        DataList sorted = new DataList(new ArrayList<>(Arrays.asList(new JsonData("{\"t\":\"1700000000001\"}"),
                new JsonData("{\"t\":\"1700000000000\"}")))).sortedBy("t", true);
        assertEquals("1700000000000", sorted.iterator().next().getString("t"));
    }

    @Test
    public void boldMarkupBecomesABoldSpan() {
        SpannableString text = MarkupRegistry.Parser.toSpannable("a (*)bold(*) word", null);
        assertEquals("a bold word", text.toString());
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(2, text.getSpanStart(spans[0]));
    }

    @Test
    public void anUnclosedLinkStaysText() {
        assertEquals("see [a](b", MarkupRegistry.Parser.toSpannable("see [a](b", null).toString());
    }

    @Test
    public void aCardNumberIsCutAndMatchedAgainstTheRanges() {
        JsonData ranges = new JsonData("{\"cardParseStartDigit\":\"0\",\"cardParseLength\":\"6\","
                + "\"cardRanges\":[{\"rangeBegin\":\"400000\",\"rangeEnd\":\"411111\"}]}");
        assertTrue(CardRangeValidator.matchesCardRanges("4111112233334444", ranges));
        assertFalse(CardRangeValidator.matchesCardRanges("4111122233334444", ranges));
        assertFalse(CardRangeValidator.matchesCardRanges("41x1", ranges));
    }
}
