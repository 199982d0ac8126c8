package unnamed;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class whose tests share one controller connected to its own module stand-in. */
abstract class ConnectedTest {
    static StandIns.Modem modem;
    static ModemController controller;

    @BeforeAll
    static void connect() throws Exception {
        modem = StandIns.modem();
        controller = Ui.connect(modem);
    }

    @AfterAll
    static void close() throws Exception {
        Ui.shutdown(controller);
        modem.close();
    }
}
