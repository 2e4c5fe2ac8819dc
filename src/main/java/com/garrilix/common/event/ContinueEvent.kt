package com.garrilix.common.event

/** Posted when the ad of the request with this id has closed: the flow that waited on it goes on. */
class ContinueEvent(val type: Int)
