/* stand-in for the native agent: filled by issue 8 */
