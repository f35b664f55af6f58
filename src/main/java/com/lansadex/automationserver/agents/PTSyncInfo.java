/*
 * A plain holder of an object ID and two names in package-private fields.
 */
package com.lansadex.automationserver.agents;

class PTSyncInfo
{
  int objectID;
  String lansadexName;
  String authName;
}
