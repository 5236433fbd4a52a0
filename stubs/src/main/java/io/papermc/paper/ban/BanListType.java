// Stand-in for the Paper API (not Paper): which ban list the server hands out.
package io.papermc.paper.ban;

public enum BanListType { PROFILE }
