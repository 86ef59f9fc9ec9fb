package app.actiondata;

import static org.junit.Assert.assertEquals;

import app.network.ApiClientTest;

import com.quaridor.ccmd.ui.AppTestCase;

import java.util.List;

import org.junit.Test;

/** Offers as the server answers them, shaped as the load dispatcher shapes every success. */
public class OfferShapingTest extends AppTestCase {

    @Test
    public void offersAreRankedAndTheirRequirementsSummed() throws Exception {
        JsonData shaped = OfferDataManipulator.manipulateServiceResponse("GETOFFERSBYCATEGORY",
                new ApiResponse(ApiClientTest.get(server, "offers")), null);
        List<JsonData> offers = shaped.getList("offers");
        assertEquals("O2", offers.get(0).getString("offerId"));
        assertEquals("Yes", offers.get(0).getPathValue("derivedData.allRequirementsMet"));
        assertEquals("O1", offers.get(1).getString("offerId"));
        assertEquals("No", offers.get(1).getPathValue("derivedData.allRequirementsMet"));
    }
}
