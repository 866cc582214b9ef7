package pritavo.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest
{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheSettingsFileIntoForumsAndMakesTheBackupFolder() throws Exception
	{
		File backups = new File( tmp.getRoot(), "backups" );
		File settings = tmp.newFile( "settings.properties" );
		Files.write( settings.toPath(), Arrays.asList( "backup.dir=" + backups, "proxy.enabled=true", "proxy.port=3128",
			"forums=one, two", "forum.one.url=http://localhost/index.php", "forum.one.pass=secret", "forum.one.version=3",
			"forum.one.doCompression=true", "forum.one.startAt=02:30", "forum.one.repeatEvery=6" ) );
		Configuration.load( settings.getPath() );

		assertTrue( backups.isDirectory() );
		assertTrue( Configuration.isProxyEnabled() );
		assertEquals( "3128", Configuration.getProxyPort() );
		assertEquals( "", Configuration.getProxyHost() );
		Forum one = Configuration.getForums().get( 0 );
		Forum two = Configuration.getForums().get( 1 );
		assertEquals( 2, Configuration.getForums().size() );
		assertEquals( Arrays.asList( "one", "http://localhost/index.php", "secret", 3, true, "02:30", "6" ),
			Arrays.asList( one.getName(), one.getUrl(), one.getPass(), one.getVersion(), one.isDoCompression(), one.getStartAt(), one.getRepeatEvery() ) );
		assertEquals( Arrays.asList( "two", "", "", 0, false, false ),
			Arrays.asList( two.getName(), two.getUrl(), two.getUsername(), two.getVersion(), two.isDoCompression(), two.isDisableBackups() ) );
	}

}
