package com.mp.life;

/**
 * 登录后回复：LoginUtil 登录成功后启动的回复界面（extras count、username、uid、fid="false"）。
 * 回复界面就是 IndexLifeCommentReturnActivity，这里沿用它。
 */
public class IndexLifeComment extends IndexLifeCommentReturnActivity {
}
