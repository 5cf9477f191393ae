package pro.caltalio.ota;

/** v1.0.0 also locks Create OTA while a job runs. */
class MainTest extends WindowJobs {

	MainTest() {
		super(Main::new, true);
	}

}
