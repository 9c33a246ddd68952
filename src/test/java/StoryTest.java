import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Story events: scenarios, goals, outcomes, saved progress and the ending. */
public class StoryTest {
	GameCanvas game;

	@Before
	public void newGameOnTheMap() throws Exception {
		game = GameHarness.start();
		GameHarness.frames(3);
		game.scene.setState(10);
		settle();
	}

	void settle() {
		for (int i = 0; i < 40 && (game.loadingScene || !game.isBannerDone()); i++) GameHarness.frame();
	}

	/** Closes the pop-up that is open, with OK (yes). */
	void ok() {
		assertTrue(game.popUpOpen);
		GameHarness.key(-5);
		GameHarness.frames(2);
		settle();
	}

	@Test
	public void eventZeroPlaysItsScenarioUnlocksAndJumpsIntoTheStage() {
		assertEquals(16, game.popUpId); // an event is due here
		ok();
		assertTrue(game.storyScheme.active);
		GameHarness.frames(3);
		settle();
		assertFalse(game.popUpOpen); // the map shown again for the scenario does not announce it again
		assertEquals(GameCanvas.readLinesResource("scenario/scenario0")[0], new String(game.textRenderer.chars));
		GameHarness.key(35); // '#' skips the scenario
		assertFalse(game.storyScheme.active);
		assertEquals(1, game.popUpId); // the running stage is unlocked
		assertEquals(1, game.tutorialDone[0]);
		ok();
		assertEquals(94, game.popUpId); // with the tutorial offer
		assertEquals(4, game.mode); // and the jump into the stage at map 1
		assertEquals(1, game.currentMapId);
		assertTrue(game.storyScheme.jumpRequested);
		GameHarness.key(-3);
		GameHarness.key(-5);
		assertFalse(game.tutorialMode);
		assertEquals(0, game.storyScheme.eventId);
	}

	@Test
	public void anItemGoalIsMetInTownAndItsCostIsPaid() {
		game.storyScheme.eventId = 2; // bring three herbs (item 206) to the town 403
		game.storyScheme.loadEvent();
		game.addItem(206, 4); // dropped in the stages by the event's chance
		game.addItem(100, 1);
		game.storyScheme.busy = false;
		GameHarness.frames(3);
		while (game.popUpOpen) ok();
		int exp = GameCanvas.party[0].exp;
		WorldMap.currentMap = WorldMap.cursorMap = 403;
		GameHarness.key(-5);
		GameHarness.key(-5); // the node menu's entry into the town, where the event starts
		boolean played = false;
		for (int i = 0; i < 100 && game.storyScheme.eventId == 2; i++) {
			if (game.popUpOpen) ok();
			else if (game.storyScheme.active) { played = true; GameHarness.key(35); }
			else GameHarness.frame();
		}
		assertTrue(played);
		assertEquals(3, game.storyScheme.eventId); // finished: the next event is loaded
		assertEquals(1, game.getItemCount(206)); // the three herbs are paid
		assertEquals(1, game.getItemCount(100));
		assertEquals(2, GameCanvas.party[0].level); // and the 30 experience given: 20 for level 2, 10 left
		assertEquals(exp + 10, GameCanvas.party[0].exp);
	}

	@Test
	public void theQuestMarkerShowsWhetherTheGoalsAreMet() {
		game.storyScheme.eventId = 2;
		game.storyScheme.loadEvent();
		game.storyScheme.busy = false;
		GameHarness.frames(3);
		while (game.popUpOpen) ok();
		assertEquals(403, game.storyScheme.eventConditions[0]); // the marker's node
		assertEquals(2, game.storyScheme.branchState);
		game.addItem(206, 3);
		GameHarness.frames(2);
		assertEquals(1, game.storyScheme.branchState);
	}

	@Test
	public void goalRowsShowEachDragonCondition() {
		GameCanvas.dragonStates[0] = new CharacterStats(0, 0);
		GameCanvas.dragonStates[0].stats[3] = 80;
		game.storyScheme.eventId = 11; // stress, hunger and fatigue at most 60, health at least 60
		game.storyScheme.loadEvent();
		String[][] rows = game.storyScheme.infoRows;
		assertEquals("龙 饥饿", rows[1][0]);
		assertEquals("50", rows[1][1]);
		assertEquals("龙 健康", rows[3][0]);
		assertEquals("80", rows[3][1]);
	}

	@Test
	public void progressIsSavedAndLoadedBack() throws Exception {
		game.storyScheme.eventId = 13;
		game.storyScheme.killCount = 4;
		game.commitSave();
		game = GameHarness.restart();
		GameHarness.frame();
		assertEquals(13, game.storyScheme.eventId);
		assertEquals(4, game.storyScheme.killCount);
		assertEquals(1002, game.storyScheme.eventConditions[9]); // event 13's table is loaded
	}

	/** Event 174 opens the ending; its pages lead to pop-up 152. */
	void playTheEnding() {
		game.storyScheme.eventId = 174;
		game.storyScheme.loadEvent();
		game.scene.setState(10);
		settle();
		if (game.popUpOpen) ok();
		for (int i = 0; i < 10 && game.mode != 100; i++) GameHarness.frame();
		assertEquals(100, game.mode);
		for (int i = 0; i < 200 && !game.popUpOpen; i++) GameHarness.key(-5);
		assertEquals(152, game.popUpId);
	}

	@Test
	public void endingYesStartsANewRound() throws Exception {
		playTheEnding();
		Thread.sleep(3100); // a new track starts at most once in 3 s
		GameHarness.frame();
		assertEquals("ending", GameCanvas.sound.currentTrack);
		GameHarness.key(-5);
		GameHarness.frames(3);
		settle();
		assertEquals(10, game.mode);
		assertEquals(0, game.storyScheme.eventId);
		assertEquals(402, WorldMap.currentMap);
		assertEquals(579, GameCanvas.clock[4]);
		assertNotNull(GameHarness.records("save.txt")[0]);
	}

	@Test
	public void endingNoGoesToTheMainMenu() {
		playTheEnding();
		GameHarness.key(-3);
		GameHarness.key(-5);
		GameHarness.frames(3);
		settle();
		assertEquals(1, game.mode);
		assertTrue(game.scene instanceof MainMenu);
	}
}
