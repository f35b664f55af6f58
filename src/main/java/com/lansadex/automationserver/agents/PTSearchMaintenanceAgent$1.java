package com.lansadex.automationserver.agents;

/**
 * Declares no fields or methods.
 */
class PTSearchMaintenanceAgent$1
{
}
