package pro.caltalio.ota;

/** The window jobs of v1.0.0. */
class MainTest extends WindowJobs {

	MainTest() {
		super(Main::new);
	}

}
