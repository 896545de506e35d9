package com;

/**
 * Stands in for the missing com.ToolsAll: the deck views' name for the template's resource lookup
 * helper, com.elrenia.mixer.turntable.djmixer.config.ToolsAll, whose static members it inherits.
 */
public class ToolsAll extends com.elrenia.mixer.turntable.djmixer.config.ToolsAll {
}
