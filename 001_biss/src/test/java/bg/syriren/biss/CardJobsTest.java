package bg.syriren.biss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The card jobs of the card layer, on the SoftHSM2 token behind the reader stand-in.
 */
class CardJobsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestProgram.start();
	}

	@Test
	void serialNumberOfTheOnlyCard() throws Exception
	{
		HttpResponse<String> response = TestProgram.post( "/getSerialNumber", TestProgram.jws( Map.of( "vendor", "" ) ) );
		JsonObject body = new Gson().fromJson( response.body(), JsonObject.class );
		assertEquals( 200, response.statusCode(), response.body() );
		assertEquals( "jcop", body.get( "vendor" ).getAsString() );
		assertEquals( 2048, body.get( "keySize" ).getAsInt() );
		assertTrue( TestProgram.run( "softhsm2-util", "--show-slots" ).contains( body.get( "cardSerialNumber" ).getAsString() ) );
	}
}
