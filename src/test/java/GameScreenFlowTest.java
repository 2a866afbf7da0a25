/*
 * Drives the game in the emulator through Emu key presses and checks where GameScreen's flow lands
 * after each step. One emulator is booted for the whole class and the tests run in name order, so
 * each test starts on the node and with the saved state the previous one left. f2 sorts before f_
 * because '2' comes before '_'. The helpers wait for a node to be reached (at), move a menu's
 * focus and fire (choose), and force a match to its end by setting scores and the clock
 * (finishMatch). Private menu fields are read by reflection.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameScreen's jobs (issue 5) through DCHook in MicroEmulator, in order, as a player walks them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenFlowTest
{
	/**
	 * Device key codes handed to Emu.press; the arrows, fire and the two soft keys are named by
	 * how the tests use them.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, RIGHT = -4;

	/**
	 * Runs once for the class, so every test shares this one boot and the game state it builds up;
	 * waitIdle gives the first screen up to 30 seconds.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
		assertTrue("booted", Emu.waitIdle(30000));
	}

	/** Waits until the flow stands still on the node. */
	static void at(int node) throws Exception
	{
		// A final copy, because the anonymous Callable below can only read final locals.
		final int want = node;
		boolean ok = Emu.waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				TileMapDecoder layer = Emu.layer();
				// All three must hold: prevIndex alone can already equal the node while phase or
				// cursor still show a move in progress.
				return layer.phase == 0 && layer.cursor == -1 && layer.prevIndex == want;
			}
		});
		assertTrue("expected node " + node + ", at " + Emu.layer().prevIndex, ok);
		// A short pause after arrival, before the caller sends keys.
		Thread.sleep(100);
	}

	/** Picks item i of the menu on screen with the arrows and fire. */
	static void choose(int item) throws Exception
	{
		ScrollMenu menu = Emu.layer().currentTile;
		// At most ten presses, each one step toward the item. From focus 0 to item 4 that is four
		// DOWNs, and if focus never gets there the assert below fails instead of the loop running
		// on.
		for (int n = 0; n < 10 && menu.focusedIndex != item; n++)
		{
			Emu.press(menu.focusedIndex < item ? DOWN : UP);
		}
		assertEquals(item, menu.focusedIndex);
		Emu.press(FIRE);
	}

	/** Plays the match on screen to its end: the clock is run out with these catches; free fishing then plays again or quits. */
	static void finishMatch(final int mine, final int rival, boolean again) throws Exception
	{
		at(GameScreen.MATCH);
		// Scores and the clock are only changed once screenState reaches 3.
		assertTrue("match under way", Emu.waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RaceScreen.screenState == 3;
			}
		}));
		Emu.onEventThread(new Runnable()
		{
			public void run()
			{
				GameHud.addScore(0, mine);
				// Slot 1 gets the rival's catch only in mode 0; mode 1 is the free-fishing case
				// handled at the results below.
				if (RaceScreen.mode == 0)
				{
					GameHud.addScore(1, rival);
				}
				// Setting remaining to 1 is what runs the clock out.
				GameHud.remaining = 1;
			}
		});
		// Presses until the flow leaves MATCH or starts a move (cursor no longer -1), capped at
		// 200 presses. In free fishing the results screens (screenState 5 or 7) get a 1.5 second
		// wait, then FIRE to play again or RIGHT_SOFT to quit. Every other state just gets FIRE to
		// step on.
		for (int n = 0; n < 200 && Emu.layer().prevIndex == GameScreen.MATCH && Emu.layer().cursor == -1; n++)
		{
			boolean results = RaceScreen.screenState == 5 || RaceScreen.screenState == 7;
			if (RaceScreen.mode == 1 && results)
			{
				Thread.sleep(1500);
				Emu.press(again ? FIRE : RIGHT_SOFT);
			}
			else
			{
				Emu.press(FIRE);
			}
		}
	}

	@Test
	public void a_mainMenuWithAllEntriesBackAndSelect() throws Exception
	{
		// Starts on the first menu after boot; Statistics is item 4 and Fish album is item 2 in
		// the list checked below.
		at(GameScreen.MAIN_MENU);
		String[] expected = {"Tournament", "Free fishing", "Fish album", "How to play", "Statistics", "Exit"};
		assertArrayEquals(expected, lines(Emu.layer().currentTile));
		choose(4);
		at(GameScreen.STATS_MENU);
		Emu.press(RIGHT_SOFT);
		// The soft keys lead from the statistics back to the main menu, which must come back with
		// focus still on item 4.
		Emu.press(LEFT_SOFT);
		at(GameScreen.MAIN_MENU);
		assertEquals("focus kept", 4, Emu.layer().currentTile.focusedIndex);
		choose(2);
		at(GameScreen.ALBUM);
		Emu.press(RIGHT_SOFT);
		at(GameScreen.MAIN_MENU);
		assertEquals(1, Emu.layer().cursorStages.length - 18);
	}

	@Test
	public void b_wholeCupToResultAndUnlockedCup() throws Exception
	{
		// The intro has not been played yet, so Tournament opens INTRO; four LEFT_SOFT presses
		// step through it to team select and set introPlayed.
		choose(0);
		at(GameScreen.INTRO);
		for (int n = 0; n < 4; n++)
		{
			Emu.press(LEFT_SOFT);
		}
		at(GameScreen.TEAM_SELECT);
		assertTrue(GameScreen.introPlayed);
		// RIGHT moves the team choice. The choice made here shows as selectedValue 1 and is drawn
		// into slot 0 of shuffleOrder.
		Emu.press(RIGHT);
		Emu.press(FIRE);
		at(GameScreen.CUP_SELECT);
		assertEquals(1, GameScreen.selectedValue);
		Emu.press(FIRE);
		at(GameScreen.FIXTURES);
		assertEquals(1, GameScreen.shuffleOrder[0]);
		// One race per round of cup 0. Each is won 5000 to 1000, so the player's wins grow by one
		// per race.
		int races = GameScreen.racesPerCup[0];
		for (int race = 0; race < races; race++)
		{
			assertEquals(race, GameScreen.raceIndex);
			Emu.press(FIRE);
			finishMatch(5000, 1000, false);
			at(GameScreen.STANDINGS);
			assertEquals(race + 1, GameScreen.winCounts[0]);
			Emu.press(FIRE);
			at(GameScreen.UPGRADE);
			// Two FIREs on the upgrade screen spend points; after all races pointsSpent is 3, the
			// most cup 0 allows.
			Emu.press(FIRE);
			Emu.press(FIRE);
			if (race + 1 < races)
			{
				at(GameScreen.FIXTURES);
			}
		}
		assertEquals(3, GameScreen.pointsSpent);
		// After the last race the flow stays on UPGRADE, and one more FIRE goes on to the cup
		// result.
		at(GameScreen.UPGRADE);
		Emu.press(FIRE);
		at(GameScreen.CUP_RESULT);
		// findLowestRank gives the player's place in rankOrder, and 0 means first.
		assertEquals(0, GameScreen.findLowestRank());
		Emu.press(FIRE);
		at(GameScreen.CUP_UNLOCKED);
		// Winning cup 0 moves stage to 1 and marks unlocked[0], as finishCup does.
		assertEquals(1, GameScreen.stage);
		assertTrue(GameScreen.unlocked[0]);
		Emu.press(LEFT_SOFT);
		at(GameScreen.MAIN_MENU);
	}

	@Test
	public void c_lockedCupRefused() throws Exception
	{
		// introPlayed is now set, so Tournament skips the intro and goes straight to team select.
		choose(0);
		at(GameScreen.TEAM_SELECT);
		Emu.press(FIRE);
		at(GameScreen.CUP_SELECT);
		// Two DOWNs reach cup 2, which is still locked at stage 1, so FIRE must leave the flow on
		// CUP_SELECT with no move begun.
		Emu.press(DOWN);
		Emu.press(DOWN);
		Emu.press(FIRE);
		Thread.sleep(300);
		assertEquals(GameScreen.CUP_SELECT, Emu.layer().prevIndex);
		assertEquals(-1, Emu.layer().cursor);
		Emu.press(UP);
		Emu.press(FIRE);
		// Cup 1 is open after cup 0's win, and its draw fills six slots.
		at(GameScreen.FIXTURES);
		assertEquals(1, GameScreen.level);
		assertEquals(6, GameScreen.shuffleOrder.length);
	}

	@Test
	public void d_pauseResumeQuit() throws Exception
	{
		// Starts from c's fixtures screen, where FIRE begins the first match of cup 1.
		Emu.press(FIRE);
		at(GameScreen.MATCH);
		assertTrue(Emu.waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RaceScreen.screenState == 3;
			}
		}));
		Emu.press(LEFT_SOFT);
		at(GameScreen.PAUSE_MENU);
		// Item 0 resumes and must return to the same match, still in screenState 3; item 1 below
		// quits to the main menu.
		choose(0);
		at(GameScreen.MATCH);
		assertEquals("same match", 3, RaceScreen.screenState);
		Emu.press(LEFT_SOFT);
		at(GameScreen.PAUSE_MENU);
		choose(1);
		at(GameScreen.MAIN_MENU);
	}

	@Test
	public void e_freeFishingTwiceKeepsTheBest() throws Exception
	{
		// Free fishing is item 1. The first match plays again and the second quits.
		choose(1);
		finishMatch(12340, 0, true);
		// savedProgress keeps the best catch: 12340 is stored, and the later 3000 leaves it
		// unchanged.
		assertEquals(12340, GameScreen.savedProgress);
		finishMatch(3000, 0, false);
		assertEquals(12340, GameScreen.savedProgress);
		at(GameScreen.MAIN_MENU);
	}

	@Test
	public void f_albumShowsACaughtFishAndItsPage() throws Exception
	{
		// An unlock queued before the match shows up as collected[7] once the match is done.
		GridMenu.queueUnlock(0);
		choose(1);
		finishMatch(1000, 0, false);
		at(GameScreen.MAIN_MENU);
		assertTrue(GridMenu.collected[7]);
		choose(2);
		at(GameScreen.ALBUM);
		// Three RIGHTs and a DOWN move the album focus onto that fish. Its page is titled Tench
		// and its first line is display text 227.
		for (int n = 0; n < 3; n++)
		{
			Emu.press(RIGHT);
		}
		Emu.press(DOWN);
		Emu.press(FIRE);
		at(GameScreen.FISH_MENU);
		assertEquals("Tench", titleOf(Emu.layer().currentTile));
		assertEquals(Display2.getText(227), lines(Emu.layer().currentTile)[0]);
		// The two soft keys lead back to the album, and RIGHT_SOFT then leads on to the main menu.
		Emu.press(RIGHT_SOFT);
		Emu.press(LEFT_SOFT);
		at(GameScreen.ALBUM);
		Emu.press(RIGHT_SOFT);
		at(GameScreen.MAIN_MENU);
	}

	static String titleOf(ScrollMenu menu) throws Exception
	{
		// Reads the private titleLines by reflection; the trimmed first line is the title.
		java.lang.reflect.Field title = ScrollMenu.class.getDeclaredField("titleLines");
		title.setAccessible(true);
		return ((String[]) title.get(menu))[0].trim();
	}

	/** The items' texts as the menu laid them out (all lines of an item joined by a space). */
	static String[] lines(ScrollMenu menu) throws Exception
	{
		java.lang.reflect.Field field = ScrollMenu.class.getDeclaredField("itemLines");
		field.setAccessible(true);
		String[][] items = (String[][]) field.get(menu);
		String[] texts = new String[items.length];
		// A null item yields an empty string. Each line is trimmed, so an item laid out as "Fish "
		// and "album" reads back as "Fish album".
		for (int i = 0; i < items.length; i++)
		{
			StringBuffer text = new StringBuffer();
			for (int k = 0; items[i] != null && k < items[i].length; k++)
			{
				text.append(k > 0 ? " " : "").append(items[i][k].trim());
			}
			texts[i] = text.toString();
		}
		return texts;
	}

	@Test
	public void f2_historyAndConditionsInTheFlow() throws Exception
	{
		TileMapDecoder layer = Emu.layer();
		// historyDepth counts the nodes a back step can return to: two on the fish page (main menu
		// and album), and one fewer after each back step.
		java.lang.reflect.Field depth = TileMapDecoder.class.getDeclaredField("historyDepth");
		depth.setAccessible(true);
		assertEquals(0, depth.getInt(layer));
		choose(2);
		at(GameScreen.ALBUM);
		Emu.press(FIRE);
		at(GameScreen.FISH_MENU);
		assertEquals("main menu and album", 2, depth.getInt(layer));
		Emu.press(RIGHT_SOFT);
		at(GameScreen.ALBUM);
		assertEquals(1, depth.getInt(layer));
		Emu.press(RIGHT_SOFT);
		at(GameScreen.MAIN_MENU);
		assertEquals(0, depth.getInt(layer));
		GameScreen sink = layer.eventSink;
		assertTrue("intro seen", sink.checkCondition(GameScreen.IF_INTRO_PLAYED));
		// Raising raceIndex to the cup's race count makes IF_CUP_OVER true; at 0 it is false.
		GameScreen.raceIndex = GameScreen.racesPerCup[GameScreen.level];
		assertTrue(sink.checkCondition(GameScreen.IF_CUP_OVER));
		GameScreen.raceIndex = 0;
		assertFalse(sink.checkCondition(GameScreen.IF_CUP_OVER));
		assertFalse(sink.checkCondition(GameScreen.IF_NEW_CUP));
		// IF_POINT_TO_SPEND must agree with whether wins exceed the points spent, whatever the
		// current counts are.
		assertEquals(Counters.matchesWon > GameScreen.pointsSpent, sink.checkCondition(GameScreen.IF_POINT_TO_SPEND));
	}

	@Test
	public void g_howToPlay() throws Exception
	{
		choose(3);
		at(GameScreen.HOW_TO_PLAY);
		// Three FIREs page through How to play without leaving it, and the fourth returns to the
		// main menu.
		Emu.press(FIRE);
		Emu.press(FIRE);
		Emu.press(FIRE);
		assertEquals(GameScreen.HOW_TO_PLAY, Emu.layer().prevIndex);
		Emu.press(FIRE);
		at(GameScreen.MAIN_MENU);
	}

	@Test
	public void h_statisticsAfterMatches() throws Exception
	{
		choose(4);
		at(GameScreen.STATS_MENU);
		String[] lines = lines(Emu.layer().currentTile);
		// At least three matches have been won by now.
		assertEquals("Matches won: " + Counters.matchesWon, lines[0]);
		assertTrue(Counters.matchesWon >= 3);
		// The record is e's 12340, shown in thousandths as 12.34 kg, the same format formatNumber
		// gives.
		assertEquals("Free fishing record: 12.34 kg", lines[7]);
		assertEquals("Fish in the album: " + GridMenu.countCollected() + "/28", lines[8]);
		Emu.press(FIRE);
		at(GameScreen.MAIN_MENU);
	}

	@Test
	public void i_progressKeptAfterRestart() throws Exception
	{
		// Keeps the wins from before the restart, then clears each static the save should restore,
		// so the asserts pass only if the relaunch reads them back.
		int hits = Counters.matchesWon;
		Emu.destroy();
		GameScreen.stage = 0;
		GameScreen.unlocked = new boolean[3];
		GameScreen.savedProgress = GameScreen.pointsSpent = 0;
		GameScreen.introPlayed = false;
		RaceScreen.lifeCountB = 0;
		GridMenu.reset();
		Counters.resetCounters();
		BattleScene.playerCount = 0; // a new VM starts with no match (GameHud.setFonts loops over it)
		Emu.relaunch();
		at(GameScreen.MAIN_MENU);
		// These values are reloaded from the save: cup 0 won (stage 1), the 12340 record, the 3
		// points spent, lifeCountB at 3, fish 7 and the played intro.
		assertEquals(1, GameScreen.stage);
		assertTrue(GameScreen.unlocked[0]);
		assertEquals(12340, GameScreen.savedProgress);
		assertEquals(hits, Counters.matchesWon);
		assertEquals(3, GameScreen.pointsSpent);
		assertEquals(3, RaceScreen.lifeCountB);
		assertTrue(GridMenu.collected[7]);
		assertTrue(GameScreen.introPlayed);
	}

	@Test
	public void j_exitEndsTheMidlet() throws Exception
	{
		// Exit, item 5, must end the midlet within five seconds.
		choose(5);
		assertTrue(Emu.waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Emu.ended();
			}
		}));
	}
}
