/*
 * Picking 退出, the fourth main menu item, must set BattleCanvas.quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Game.start();
		Game.menu(3);
		assertTrue(BattleCanvas.quit);
	}
}
