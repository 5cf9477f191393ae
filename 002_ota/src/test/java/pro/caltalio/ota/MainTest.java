package pro.caltalio.ota;

/** v1.0.1 locks only the path fields and their buttons while a job runs. */
class MainTest extends WindowJobs {

	MainTest() {
		super(Main::new, false);
	}

}
