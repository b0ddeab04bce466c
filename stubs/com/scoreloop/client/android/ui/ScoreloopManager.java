// Stand-in for Scoreloop's manager (a game server with sign-in that isn't rebuilt here): it keeps
// awards and scores in memory for this process and uses no network.
package com.scoreloop.client.android.ui;

import com.scoreloop.client.android.core.model.Score;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreloopManager
{
	private boolean m_bAchievementsLoaded = false;
	private final Set<String> m_oAchievedAwards = new LinkedHashSet<String>();
	private final Map<String, Integer> m_oAwardCounts = new HashMap<String, Integer>();
	private final List<Score> m_oScores = new ArrayList<Score>();

	public boolean hasLoadedAchievements()
	{
		return m_bAchievementsLoaded;
	}

	public void loadAchievements(Runnable oContinuation)
	{
		m_bAchievementsLoaded = true;
		if (oContinuation != null)
			oContinuation.run();
	}

	public boolean isAwardAchieved(String sAwardId)
	{
		return m_oAchievedAwards.contains(sAwardId);
	}

	/**
	 * Both flags are ignored here, so no toast appears and nothing is submitted, unlike
	 * Scoreloop's manager, which shows a toast when bShowToast is true.
	 */
	public void achieveAward(String sAwardId, boolean bShowToast, boolean bSubmitNow)
	{
		m_oAchievedAwards.add(sAwardId);
	}

	public void incrementAward(String sAwardId, boolean bShowToast, boolean bSubmitNow)
	{
		Integer iCount = m_oAwardCounts.get(sAwardId);
		m_oAwardCounts.put(sAwardId, (iCount == null) ? 1 : iCount + 1);
	}

	public Set<String> getAchievedAwards()
	{
		return m_oAchievedAwards;
	}

	public Map<String, Integer> getAwardCounts()
	{
		return m_oAwardCounts;
	}

	public void onGamePlayEnded(Score oScore, Boolean bSubmitLocallyOnly)
	{
		m_oScores.add(oScore);
	}

	public List<Score> getScores()
	{
		return m_oScores;
	}

	public void submitLocalScores(Runnable oContinuation)
	{
		if (oContinuation != null)
			oContinuation.run();
	}
}
