package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    private Phone phone;

    @Before
    public void startGame() {
        phone = Phone.start();
    }

    @Test
    public void startShowsTheMenuWithMusic() {
        BaseScreen screen = phone.screen();
        assertTrue(screen instanceof GameMenuScreen);
        assertEquals(0, GameConfig.musicTrack);
        // The first button is highlighted (w_1.png), the second is not (ws_2.png).
        assertEquals(0xe6aa28, phone.rgbAt(88, 96));
        assertEquals(0x4664a0, phone.rgbAt(88, 113));
    }
}
