// Stand-in for Scoreloop's score model (a game server with sign-in that isn't rebuilt here).
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score
{
	private final Double m_dResult;
	private Integer m_iMode;
	private Integer m_iLevel;

	public Score(Double dResult, Map<String, Object> oContext)
	{
		m_dResult = dResult;
	}

	public Double getResult()
	{
		return m_dResult;
	}

	public Integer getMode()
	{
		return m_iMode;
	}

	public void setMode(Integer iMode)
	{
		m_iMode = iMode;
	}

	public Integer getLevel()
	{
		return m_iLevel;
	}

	public void setLevel(Integer iLevel)
	{
		m_iLevel = iLevel;
	}
}
