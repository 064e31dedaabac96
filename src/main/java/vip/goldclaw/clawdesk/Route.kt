/*
 * Lists the destinations that the app's navigation can switch between.
 */
package vip.goldclaw.clawdesk

enum class Route { Chat, Music, Mailbox, Reminders, Brain, Skills, Outputs, MyFiles, Devices, Settings }
