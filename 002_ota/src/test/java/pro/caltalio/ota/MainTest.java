package pro.caltalio.ota;

/** The window jobs of v1.0.1. */
class MainTest extends WindowJobs {

	MainTest() {
		super(Main::new);
	}

}
