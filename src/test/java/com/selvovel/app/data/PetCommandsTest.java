/*
 * Calls PetCommands.run with free phrases and PetCommands.execute with JSON commands, passing no
 * screen and with no book loaded. Without a main screen, navigation phrases, chatter, empty input
 * and unknown or screen-only actions give null, while playback commands still answer with text.
 * Volume commands move PlayerManager's volume by a default step, to a given value or by a delta,
 * kept between 0.05 and 1.
 */
package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvovel.app.player.PlayerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules PetCommands reads phrases and structured commands by (the main screen's ones: PetTest). */
@RunWith(RobolectricTestRunner.class)
public class PetCommandsTest {

    @Test public void phrasesOutsideTheMainScreenOnlyReachPlayback() {
        // Clearing PlayerManager's book means nothing is loaded, which the stopped and not-started
        // replies rely on.
        ReflectionHelpers.setField(PlayerManager.get(), "book", null);
        assertNull(PetCommands.run(null, ""));
        assertNull("navigation needs the main screen", PetCommands.run(null, "打开设置"));
        assertNull(PetCommands.run(null, "今天天气不错"));
        assertEquals("pause is checked before play", "现在本来就是停着的。", PetCommands.run(null, "暂停播放").text);
    }

    @Test public void structuredCommands() throws Exception {
        ReflectionHelpers.setField(PlayerManager.get(), "book", null);
        assertNull(PetCommands.execute(null, null));
        assertNull(PetCommands.execute(null, new JSONObject()));
        assertNull(PetCommands.execute(null, new JSONObject("{\"action\":\"settings\"}")));
        assertNull(PetCommands.execute(null, new JSONObject("{\"action\":\"dance\"}")));
        assertEquals("还没开始播呢，先去首页挑一本吧。",
                PetCommands.execute(null, new JSONObject("{\"action\":\" NEXT \"}")).text);

        PlayerManager pm = PlayerManager.get();
        pm.setVolume(0.95f);
        // 0.95 plus the default step is capped at 1.
        assertEquals("音量抬了一点。", PetCommands.execute(null, new JSONObject("{\"action\":\"volume\"}")).text);
        assertEquals(1f, pm.volume(), 0.001f);
        // A value of 0.01 is raised to the floor of 0.05.
        PetCommands.execute(null, new JSONObject("{\"action\":\"volume\",\"value\":0.01}"));
        assertEquals(0.05f, pm.volume(), 0.001f);
        pm.setVolume(0.5f);
        // A delta of -0.2 from 0.5 gives 0.3.
        assertEquals("音量压低了一点。", PetCommands.execute(null, new JSONObject("{\"action\":\"volume\",\"delta\":-0.2}")).text);
        assertEquals(0.3f, pm.volume(), 0.001f);
    }
}
