package com.zenletor.util;

import java.util.List;

/**
 * The activity list that MsgPusher.addPushMsgJson reads from its JSON.
 */
class SgzsNotifyMsg
{
	List<ActivityDesc> activity_list;

	public List<ActivityDesc> getActivity_list() {
		return activity_list;
	}
}
