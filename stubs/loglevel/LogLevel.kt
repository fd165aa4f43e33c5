// Stand-in for the consent SDK's log levels, from the fewest messages to the most.
package loglevel

enum class LogLevel { ERROR, WARNING, DEBUG }
