/*
 * Checks how AtrLibraryResolver turns card manufacturers and ATRs into PKCS#11 library paths under
 * a temporary app folder. Each test runs against a bare Spring context that holds only an
 * AppConfiguration, and the resolver sees it through the static BissSpringBootApplication.context.
 * The cryptovision library path comes back only once the file exists under p11_libs.
 */
package bg.syriren.biss.all;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bg.syriren.biss.BissSpringBootApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * On Linux a card's ATR leads to the library in the app folder's p11_libs: the rule the card jobs rest on.
 */
@EnabledOnOs(OS.LINUX)
class AtrLibraryResolverTest
{
	private static final String CRYPTOVISION_ATR = "3BF81300008131FE454A434F5076323431B7";
	private static final String MICROSOFT_VMWARE_ATR = "3B8D0180FBA000000397425446590401CF";

	@TempDir
	Path appFolder;

	/**
	 * Holds the shared static context so it can be put back after each test, because the whole
	 * test JVM uses it, TestProgram.start included.
	 */
	private ApplicationContext previousContext;
	private final AtrLibraryResolver resolver = new AtrLibraryResolver();

	@BeforeEach
	void setAppFolder()
	{
		AppConfiguration configuration = new AppConfiguration();
		configuration.setAppFolder( appFolder.toString() );
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton( "Configuration", configuration );
		// Needed before the configuration bean can be looked up, since a GenericApplicationContext
		// refuses bean lookups until it is refreshed.
		context.refresh();
		previousContext = BissSpringBootApplication.context;
		BissSpringBootApplication.context = context;
	}

	@AfterEach
	void restoreContext()
	{
		BissSpringBootApplication.context = previousContext;
	}

	@Test
	void cryptovisionAndSiemensUseTheEmbeddedCvP11OnlyWhenItExists() throws IOException
	{
		// No p11_libs folder exists yet, so both manufacturers give null rather than a path to a
		// missing file.
		assertNull( resolver.resolveLibraryPath( CardManufacturer.CRYPTOVISION, null ) );
		assertNull( resolver.resolveLibraryPath( CardManufacturer.SIEMENS, null ) );

		// An empty file is enough here, because from this point the assertions expect its path.
		Files.createFile( Files.createDirectory( appFolder.resolve( "p11_libs" ) ).resolve( "libcvP11.so" ) );
		// The "/" separator holds because the class is enabled only on Linux.
		String expected = appFolder + "/p11_libs/libcvP11.so";

		assertEquals( expected, resolver.resolveLibraryPath( CardManufacturer.CRYPTOVISION, null ) );
		assertEquals( expected, resolver.resolveLibraryPath( CardManufacturer.SIEMENS, null ) );
		assertEquals( expected, resolver.getLibraryPathByAtr( CRYPTOVISION_ATR ) );
	}

	@Test
	void atrGivesVmForTheVirtualCardAndNullWhenUnknown()
	{
		assertEquals( "vm", resolver.getLibraryPathByAtr( MICROSOFT_VMWARE_ATR ) );
		assertNull( resolver.getLibraryPathByAtr( "3B00" ) );
	}
}
